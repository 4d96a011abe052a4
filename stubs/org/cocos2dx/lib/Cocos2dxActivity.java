/*
 * Stand-in for the cocos2d-x engine's Java side (no registry serves it): an Activity whose
 * content is the view that onCreateView() makes. The engine itself is not rebuilt.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {
    public abstract Cocos2dxGLSurfaceView onCreateView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike cocos2d-x's own onCreate, no renderer is set on the view before it is shown.
        setContentView(onCreateView());
    }
}
