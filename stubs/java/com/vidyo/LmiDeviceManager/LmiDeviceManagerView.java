/*
 * Stand-in for the video SDK's rendering view: a plain view that does no video. It reports its
 * size to the callback when it is laid out, as the renderer's surface would.
 */
package com.vidyo.LmiDeviceManager;

import android.content.Context;
import android.view.View;

public class LmiDeviceManagerView extends View {

    public interface Callback {
        void LmiDeviceManagerViewRender();

        void LmiDeviceManagerViewResize(int width, int height);

        void LmiDeviceManagerViewRenderRelease();

        void LmiDeviceManagerViewTouchEvent(int pointerId, int pointerState, int x, int y);
    }

    private final Callback callback;

    public LmiDeviceManagerView(Context context, Callback callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        callback.LmiDeviceManagerViewResize(width, height);
    }

    public void onPause() {
        callback.LmiDeviceManagerViewRenderRelease();
    }
}
