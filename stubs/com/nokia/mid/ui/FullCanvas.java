// Stand-in for Nokia UI API's FullCanvas (not served anywhere): a Canvas that fills the screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
