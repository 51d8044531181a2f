// Stand-in for the host platform's control that can show tips.
package kd.bos.form;

import kd.bos.form.control.Control;

public class TipsSupport extends Control {
}
