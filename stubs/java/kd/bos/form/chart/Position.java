// Stand-in for the platform's chart label positions.
package kd.bos.form.chart;

public enum Position {
    inside, insideRight, outside, top
}
