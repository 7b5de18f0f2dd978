/*
 * Keeps one static instance and records queued tasks.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Cocos2d-x engine's GL view. No renderer or GL thread runs here, so queueEvent
 * keeps each task, in order, where the GL thread would take it; getQueuedEvents shows them.
 */
public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    private static Cocos2dxGLSurfaceView mCocos2dxGLSurfaceView;
    private final List<Runnable> mQueuedEvents = new ArrayList<Runnable>();
    private boolean mMultipleTouchEnabled = true;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        mCocos2dxGLSurfaceView = this;
    }

    public static Cocos2dxGLSurfaceView getInstance() {
        return mCocos2dxGLSurfaceView;
    }

    @Override
    public void queueEvent(Runnable r) {
        synchronized (mQueuedEvents) {
            mQueuedEvents.add(r);
        }
    }

    public List<Runnable> getQueuedEvents() {
        synchronized (mQueuedEvents) {
            return new ArrayList<Runnable>(mQueuedEvents);
        }
    }

    public void setMultipleTouchEnabled(boolean multipleTouchEnabled) {
        mMultipleTouchEnabled = multipleTouchEnabled;
    }

    public boolean isMultipleTouchEnabled() {
        return mMultipleTouchEnabled;
    }
}
