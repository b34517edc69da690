// Stand-in for the platform's ways of showing a form; the runner opens each as a child view.
package kd.bos.form;

public enum ShowType {
    Modal, NonModal, Floating, InContainer, MainNewTabPage, NewWindow, InCurrentForm, NewTabPage
}
