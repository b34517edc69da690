// Stand-in for the platform's padding.
package kd.bos.metadata.form;

public class Padding extends Sides {
}
