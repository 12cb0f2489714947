/*
 * Brush settings screen with a live preview. onCreate binds the views, and init copies the shared
 * static brush values from PaintActivity into this activity's fields and controls. init also
 * builds a 100dp bitmap, its canvas and a round stroke paint. Each control listener changes one
 * field and calls drawSample, which repaints the preview from the fields. The colour button opens
 * ColorPickerActivity, and its result replaces brushColor. Done writes the fields back to
 * PaintActivity's statics and returns RESULT_OK, while Cancel closes without writing, so the edits
 * are dropped.
 */
package com.zaltatro.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;

public class SettingsPaint extends BaseActivity {
    public Bitmap mBitmap;
    public Canvas mCanvas;
    public MaskFilter mEmboss;
    public Paint mPaint;

    public SeekBar sb_brush_blur;
    public CheckBox cb_emboss;
    public SeekBar sb_brush_opacity;
    public SeekBar sb_brush_size;

    public ImageView iv_color_view;

    /**
     * These defaults are overwritten from PaintActivity by init before anything is drawn.
     */
    public int brushColor = 0xf7336699;
    public int brushSize = 15;
    public int brushOpacity = 255;
    public int brushBlur = 0;
    public boolean enableEmboss = false;

    public final void drawSample() {
        // Filling with opaque white first erases the previous dot, so each call shows only the
        // current settings.
        mCanvas.drawColor(0xFFFFFFFF);
        mPaint.setXfermode(null);
        mPaint.setColor(brushColor);
        // setColor also sets the alpha from the colour's top byte, so opacity must be applied
        // after it. For example, brushColor 0xf7336699 with opacity 128 draws at alpha 128, not
        // 0xf7.
        mPaint.setAlpha(brushOpacity);
        mPaint.setStrokeWidth(brushSize);

        // A paint holds one mask filter, so emboss wins when both are on. Blur is applied only for
        // a radius above 0, since BlurMaskFilter rejects a radius of 0 or less.
        if (!enableEmboss && brushBlur > 0) {
            BlurMaskFilter bmf = new BlurMaskFilter(brushBlur, BlurMaskFilter.Blur.NORMAL);
            mPaint.setMaskFilter(bmf);
        } else {
            if (enableEmboss)
                mPaint.setMaskFilter(mEmboss);
            else
                mPaint.setMaskFilter(null);
        }

        // The point sits at the centre of the 100dp bitmap. With a round cap it renders as a disc
        // whose diameter is brushSize pixels.
        float cx = Helper.getDIP(50.0);
        float cy = Helper.getDIP(50.0);
        mCanvas.drawPoint(cx, cy, mPaint);

        iv_color_view.setImageBitmap(mBitmap);
    }

    /**
     * Must run after the views are bound and before drawSample, which needs mBitmap, mCanvas and
     * mPaint.
     */
    public final void init(){
        brushColor = PaintActivity.brushColor;
        brushSize = PaintActivity.brushSize;
        brushOpacity = PaintActivity.brushOpacity;
        brushBlur = PaintActivity.brushBlur;
        enableEmboss = PaintActivity.enableEmboss;
        // No listeners are attached yet, so these setProgress calls cannot trigger drawSample
        // before the paint exists.
        sb_brush_size.setProgress(brushSize);
        sb_brush_opacity.setProgress(brushOpacity);
        sb_brush_blur.setProgress(brushBlur);
        cb_emboss.setChecked(enableEmboss);

        mBitmap = Bitmap.createBitmap(Helper.getDIP(100.0), Helper.getDIP(100.0), Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setAntiAlias(true);
        mPaint.setColor(brushColor);
        mPaint.setAlpha(brushOpacity);
        mPaint.setStrokeWidth(brushSize);

        // The light comes from direction (1,1,1), with ambient 0.4, specular 6 and blur radius
        // 3.5.
        mEmboss = new EmbossMaskFilter(new float[]{1, 1, 1}, 0.4f, 6, 3.5f);
    }

    public final View.OnClickListener color_clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showColorPicker();
        }
    };

    public final void showColorPicker() {
        final Intent mPickerIntent = new Intent();
        mPickerIntent.setClass(SettingsPaint.this, ColorPickerActivity.class);
        // The paint's colour carries the opacity set by setAlpha, so it can differ from
        // brushColor. For example, 0xf7336699 at opacity 255 is sent as 0xff336699.
        mPickerIntent.putExtra("com.zaltatro.app.default_color", mPaint.getColor());
        // Request code 2003 is matched in onActivityResult to pick up the chosen colour.
        startActivityForResult(mPickerIntent, 2003);
    }

    public final SeekBar.OnSeekBarChangeListener sizeChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // onProgressChanged fires for both user and programmatic changes. onStopTrackingTouch
            // just re-reads the same final value.
            brushSize = progress;
            drawSample();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            brushSize = seekBar.getProgress();
            drawSample();
        }
    };

    public final SeekBar.OnSeekBarChangeListener opacityChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            brushOpacity = progress;
            drawSample();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            brushOpacity = seekBar.getProgress();
            drawSample();
        }
    };

    public final SeekBar.OnSeekBarChangeListener blurChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            brushBlur = progress;
            drawSample();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            brushBlur = seekBar.getProgress();
            drawSample();
        }
    };

    public final CompoundButton.OnCheckedChangeListener emboss_listener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            enableEmboss = isChecked;
            drawSample();
        }
    };

    public final View.OnClickListener saveOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Publishes the edits to the static fields that PaintActivity reads its brush from.
            PaintActivity.brushColor = brushColor;
            PaintActivity.brushSize = brushSize;
            PaintActivity.brushOpacity = brushOpacity;
            PaintActivity.brushBlur = brushBlur;
            PaintActivity.enableEmboss = enableEmboss;

            setResult(RESULT_OK);
            finish();
        }
    };

    public final View.OnClickListener cancelOnCliclListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Leaves PaintActivity's values unchanged, and the result stays the default
            // RESULT_CANCELED.
            finish();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if( requestCode == 2003 && resultCode == RESULT_OK ){
            // A missing extra yields 0. drawSample then replaces the alpha with brushOpacity, so
            // the preview shows black at that opacity.
            brushColor = data.getIntExtra("com.zaltatro.app.color_selected", 0);
            drawSample();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_paint);
        setHeaderTitle(R.string.label_settigs_brush);
        setButtonsBg();

        iv_color_view = (ImageView) findViewById(R.id.iv_paint_view);
        sb_brush_size = (SeekBar) findViewById(R.id.sb_brush_size);
        Button btn_brush_color = (Button) findViewById(R.id.btn_brush_color);
        sb_brush_opacity = (SeekBar) findViewById(R.id.sb_brush_opacity);
        sb_brush_blur = (SeekBar) findViewById(R.id.sb_brush_blur);
        cb_emboss = (CheckBox) findViewById(R.id.cb_emboss);
        Button btn_done = (Button) findViewById(R.id.btn_done);
        Button btn_cancel = (Button) findViewById(R.id.btn_cancel);

        // init must come first because drawSample draws into the canvas and paint that init
        // creates.
        init();
        drawSample();

        // Listeners are attached only after the first draw, so the setup steps above fire none of
        // them.
        btn_brush_color.setOnClickListener(color_clickListener);
        sb_brush_size.setOnSeekBarChangeListener(sizeChangeListener);
        sb_brush_opacity.setOnSeekBarChangeListener(opacityChangeListener);
        sb_brush_blur.setOnSeekBarChangeListener(blurChangeListener);
        cb_emboss.setOnCheckedChangeListener(emboss_listener);
        btn_done.setOnClickListener(saveOnClickListener);
        btn_cancel.setOnClickListener(cancelOnCliclListener);
    }
}
