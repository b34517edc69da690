// Stand-in for the platform's border.
package kd.bos.metadata.form;

public class Border extends Sides {
}
