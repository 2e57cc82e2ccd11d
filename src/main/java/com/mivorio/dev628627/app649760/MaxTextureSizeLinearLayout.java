/*
 * Records the canvas's maximum bitmap width and height into AWWorker's static fields the first
 * time this layout draws on a hardware-accelerated canvas. It then turns its own drawing off so
 * later frames skip onDraw.
 */
package com.mivorio.dev628627.app649760;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A small helper layout to determine the max texture size
 */
public class MaxTextureSizeLinearLayout extends LinearLayout
{

    public MaxTextureSizeLinearLayout( final Context context, final AttributeSet attrs )
    {
        super( context, attrs );

        // LinearLayout normally skips onDraw. Enabling drawing is what lets onDraw run to read the
        // limits.
        setWillNotDraw( false );
    }


    public MaxTextureSizeLinearLayout( final Context context, final AttributeSet attrs, final int defStyle )
    {
        super( context, attrs, defStyle );

        setWillNotDraw( false );
    }


    @Override
    public void onDraw( final Canvas canvas )
    {
        super.onDraw( canvas );

        // Needs API 14 or later and a hardware-accelerated canvas. Otherwise the AWWorker fields
        // are left unchanged. Drawing is still switched off below, so they are not read on a later
        // frame.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated( ) )
        {
            AWWorker.maxTextureWidth = canvas.getMaximumBitmapWidth( );
            AWWorker.maxTextureHeight = canvas.getMaximumBitmapHeight( );
        }

        // The sizes are only needed once, so stop drawing afterwards
        setWillNotDraw( true );
    }
}
