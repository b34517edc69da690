// Stand-in for the platform's field descriptor: the field's name.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
