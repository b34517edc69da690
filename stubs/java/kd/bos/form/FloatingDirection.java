// Stand-in for the platform's directions of a floating page.
package kd.bos.form;

public enum FloatingDirection {
    BottomRight, LeftCenter, RightCenter, TopCenter
}
