/*
 * Builds a compass control: a LinearLayout holding one ImageView that swaps between a normal and a
 * pressed needle bitmap while it is touched. The constructor prepares both bitmaps from one asset,
 * wires the listeners and adds the image. Lifting the finger asks map for its camera position and
 * animates to the same target and zoom with both angles set to 0. destroy recycles both bitmaps,
 * and a recycled bitmap must no longer be drawn.
 */
package com.amap.api.col.s2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.model.CameraPosition;

/**
 * 包含一个指南针ImageView和控制事件的LinearLayout
 */
final class CompassView extends LinearLayout {
	private Bitmap normalBitmap;
	private Bitmap pressedBitmap;
	private ImageView imageView;
	private v map;
	private ap delegate;

	public final void destroy() {
		try {
			if (this.normalBitmap != null) {
				this.normalBitmap.recycle();
			}
			if (this.pressedBitmap != null) {
				this.pressedBitmap.recycle();
			}

			this.normalBitmap = null;
			this.pressedBitmap = null;
		} catch (Exception e) {
			ch.a(e, "CompassView", "destory");
		}
	}

	public CompassView(Context context, ap uiSettings, v map) {
		super(context);

		this.delegate = uiSettings;
		this.map = map;

		try {
			Bitmap sourceBitmap = ch.a("maps_dav_compass_needle_large2d.png");
			// pressedBitmap comes from ch.a with factor o.a_4 * 0.8; if it is null, normalBitmap
			// also stays null and the ImageView starts with no image.
			this.pressedBitmap = ch.a(sourceBitmap, o.a_4 * 0.8F);
			if (this.pressedBitmap != null) {
				// The 0.7 image is drawn centered on a new ARGB_8888 bitmap, which starts
				// transparent and has the size of pressedBitmap, so both states fill the same box.
				Bitmap smallBitmap = ch.a(sourceBitmap, o.a_4 * 0.7F);

				//生成与pressedBitmap同样宽高的bitmap，缩小的指南针居中绘制
				this.normalBitmap = Bitmap.createBitmap(
						this.pressedBitmap.getWidth(),
						this.pressedBitmap.getHeight(),
						Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(this.normalBitmap);
				Paint paint = new Paint();

				paint.setAntiAlias(true);
				paint.setFilterBitmap(true);
				// Centering uses integer division: 80x80 and 70x70 draw at (5, 5), while a
				// difference of 9 gives an offset of 4.
				canvas.drawBitmap(
						smallBitmap,
						(this.pressedBitmap.getWidth() - smallBitmap.getWidth()) / 2,
						(this.pressedBitmap.getHeight() - smallBitmap.getHeight()) / 2,
						paint);
			}
		} catch (Throwable e) {
			ch.a(e, "CompassView", "CompassView");
		}

		this.imageView = new ImageView(context);
		this.imageView.setScaleType(ImageView.ScaleType.MATRIX);
		this.imageView.setImageBitmap(this.normalBitmap);
		//屏蔽onclick
		this.imageView.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View view) {

			}
		});
		//当触到指南针时，切换指南针样式（压下、弹起）
		//弹起时，地图旋转方向归零
		this.imageView.setOnTouchListener(new OnTouchListener() {
			@Override
			public final boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == 0) {//手指刚按上
					CompassView.this.imageView.setImageBitmap(CompassView.this.pressedBitmap);
				} else if (event.getAction() == 1) {//手指按完松开了
					try {
						CompassView.this.imageView.setImageBitmap(CompassView.this.normalBitmap);
						//动画显示归零
						CameraPosition cp = CompassView.this.map.getCameraPosition();
						// Keeps target and zoom and passes 0 for the two remaining angles of the
						// new CameraPosition.
						CompassView.this.map
								.animateCamera(new CameraUpdate(k.a(new CameraPosition(
										cp.target, cp.zoom, 0.0f, 0.0f))));

					} catch (Exception e) {
						ch.a(e, "CompassView", "onTouch");
					}
				}
				// Returning false leaves the event to the ImageView. The empty click listener made
				// it clickable, so it consumes ACTION_DOWN and the later ACTION_UP still reaches
				// this listener.
				return false;
			}
		});
		addView(this.imageView);
	}
}
