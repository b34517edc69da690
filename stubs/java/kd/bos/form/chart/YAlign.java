// Stand-in for the platform's chart vertical alignments.
package kd.bos.form.chart;

public enum YAlign {
    top, center, bottom
}
