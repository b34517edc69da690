// Stand-in for the platform's chart horizontal alignments.
package kd.bos.form.chart;

public enum XAlign {
    left, center, right
}
