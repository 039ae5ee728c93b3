/*
 * Runs a document OCR screen that can either decode from the camera, handled by the base
 * CameraActivity, or decode a single image the user picks from the gallery, then returns the
 * result to the caller. A pick goes from openPhotos to onActivityResult, which turns the returned
 * Uri into a file path and runs decodePhoto on a worker thread. decodePhoto posts decodeSuccess or
 * decodeFail back to the UI thread, and both end the activity. tipDialog is shown before the
 * worker starts and is dismissed by those callbacks. The finder frame geometry and its prompt text
 * are chosen from tengineID.
 */
package com.evrozo.android.activity;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.syrirex.TRECAPI;
import com.syrirex.TengineID;
import com.evrozo.android.cameraview.FinderView;
import com.evrozo.android.cameraview.R;
import com.evrozo.engine.EngineConfig;
import com.evrozo.engine.InfoCollection;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;

public class WCameraPhotoActivity extends CameraActivity {

    private TextView btnPhoto;
    private TextView btnModeChange;

    @Override
    protected int getCustomContentView() {
        return R.layout.activity_simple_wcamera_photo;
    }

    /**
     * Turns a picked image Uri into a file path and returns null when it cannot, which
     * onActivityResult treats as nothing picked. Document Uris are resolved through their document
     * id, plain content Uris through a MediaStore query, and file Uris by taking their path
     * directly.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private String handleImage(Intent data) {
        final Uri uri = data.getData();
        String imagePath = null;
        if (DocumentsContract.isDocumentUri(this, uri)) {
            // 如果是document类型的Uri，则通过document id处理
            final String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // 解析出数字格式的id
                final String id = docId.split(":")[1];
                // A media document id such as "image:1234" gives the id "1234" and the selection
                // "_id=1234" against the external images table.
                final String selection = MediaStore.Images.Media._ID + "=" + id;
                imagePath = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // Download document ids are numeric, or on recent Android "raw:" and a path or
                // "msf:" and a media id.
                if (docId.startsWith("raw:")) {
                    imagePath = docId.substring(4);
                } else {
                    // An id of "msf:57" looks up row 57 of the external files table, and a plain
                    // numeric id such as "57" looks up row 57 in the public downloads provider.
                    final Uri contentUri = docId.startsWith("msf:")
                            ? ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), Long.valueOf(docId.substring(4)))
                            : ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                    imagePath = getImagePath(contentUri, null);
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // 如果是content类型的Uri
            imagePath = getImagePath(uri, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // 如果是file类型的Uri，直接获取图片的路径即可
            imagePath = uri.getPath();
        }
        // Stays null for document Uris from any other authority and for schemes other than content
        // or file.
        return imagePath;
    }

    /**
     * Used before KitKat, where no document Uris exist, so the Uri is queried as a content Uri
     * without any checks.
     */
    private String handleImageLow(Intent data) {
        final Uri uri = data.getData();
        return getImagePath(uri, null);
    }

    /**
     * Queries all columns and reads the DATA column of the first row only. Returns null when the
     * provider returns no cursor or no rows, and the cursor is closed on both of those paths.
     */
    private String getImagePath(Uri uri, String selection) {
        String path = null;
        final Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                path = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        return path;
    }

    @Override
    protected void initBaseView() {
        super.initBaseView();
        btnPhoto = findViewById(R.id.tv_custom_view_photo);
        btnPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A gallery pick is always decoded as a TAKE, so changeMode is called first
                // whenever the activity is in any other mode.
                if (curMode != EngineConfig.EngingModeType.TAKE) {
                    changeMode();
                }
                openPhotos();
            }
        });

        btnModeChange = findViewById(R.id.tv_custom_view_mode);
        btnModeChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is set from the mode before changeModePrepare runs, so it shows the
                // opposite of the current mode, which is the mode the button will switch to. The
                // last line of initBaseView applies the same rule at start-up.
                btnModeChange.setText(curMode == EngineConfig.EngingModeType.SCAN ? "扫描" : "拍照");
                changeModePrepare();
            }
        });
        btnModeChange.setText(curMode == EngineConfig.EngingModeType.SCAN ? "拍照" : "扫描");
    }

    /**
     * Builds an ACTION_PICK over external images and wraps it in a chooser. The request code 200
     * is the one onActivityResult checks for.
     */
    @SuppressLint("IntentReset")
    private void openPhotos() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 200);
    }

    @Override
    protected boolean decodeSuccess(EngineConfig.EngingModeType mode, InfoCollection info) {
        // Only a TAKE decode shows tipDialog, so only that mode dismisses it here.
        if (mode == EngineConfig.EngingModeType.TAKE && tipDialog != null && tipDialog.isShowing()) {
            tipDialog.dismiss();
        }
        Intent curIntent = getIntent();
        Bundle bundle = new Bundle();
        // The caller reads the result from the "info" extra. The activity's own launch intent is
        // reused to carry it, and the result code comes from engineConfig.
        bundle.putSerializable("info", info);
        curIntent.putExtras(bundle);
        setResult(engineConfig.getResultCode(), curIntent);
        finish();
        return true;
    }

    @Override
    protected boolean decodeFail(EngineConfig.EngingModeType mode) {
        // A failed photo decode ends the activity with no result set and returns true. Every other
        // mode returns false and does nothing here.
        if (mode == EngineConfig.EngingModeType.TAKE) {
            if (tipDialog != null && tipDialog.isShowing()) {
                tipDialog.dismiss();
            }
            finish();
            return true;
        }
        return false;
    }

    protected void decodeException(EngineConfig.EngingModeType mode, final Exception e) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores cancelled picks and results for other request codes, and also does nothing when
        // no intent comes back.
        if (resultCode == RESULT_OK && requestCode == 200) {
            if (data != null) {
                String imagePath;
                // Document Uris only exist from KitKat on, so older releases take the plain query
                // path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    imagePath = handleImage(data);
                } else {
                    imagePath = handleImageLow(data);
                }
                if (imagePath != null) {
                    // Shown here on the UI thread before the worker starts, and dismissed later by
                    // decodeSuccess or decodeFail once the result is posted back.
                    tipDialog.show();
                    final String finalImagePath = imagePath;
                    // Reading the file and running OCR both happen off the UI thread. decodePhoto
                    // posts its outcome back through runOnUiThread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            decodePhoto(engineConfig, finalImagePath, engine, tengineID);
                        }
                    }, "WCameraPhotoActivityDecode").start();
                }
            }
        }
    }

    protected void decodePhoto(EngineConfig engineConfig, String imagePath, TRECAPI engine, TengineID tengineID) {
        final InfoCollection info;
        Bitmap bitmap;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses two bytes per pixel, which halves the memory of the default four-byte
            // format for the bitmap handed to the engine.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inMutable = false;
            // 先解码一次取得图片尺寸，再按RGB_565重新解码
            FileInputStream file_input = new FileInputStream(imagePath);
            Bitmap tmpBitmap = BitmapFactory.decodeStream(file_input);
            file_input.close();
            // The first stream has been read to its end and closed, so a new stream must be opened
            // for the second decode.
            file_input = new FileInputStream(imagePath);
            // The first decode only supplies the image size; this second pass re-reads the file so
            // the options apply (RGB_565, immutable). A file that cannot be decoded gives a null
            // bitmap, which decodeImage reports as code 802.
            bitmap = null == tmpBitmap ? null : BitmapFactory.decodeStream(file_input, new Rect(0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight()), options);
            file_input.close();
            // Stores the decoded bitmap in the shared takeBitmap field before OCR runs, even when
            // the bitmap is null.
            takeBitmap = bitmap;
            info = CustomOcrDecode.decodeImage(engineConfig, bitmap, engine, tengineID);
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    decodeSuccess(EngineConfig.EngingModeType.TAKE, info);
                }
            });
        } catch (FileNotFoundException e) {
            // A missing file or a read error ends the take as a failed decode does.
            e.printStackTrace();
            failOnUiThread();
        } catch (IOException e) {
            e.printStackTrace();
            failOnUiThread();
        }
    }

    /**
     * The decode runs on a worker thread, so the failure is posted to the UI thread, where
     * decodeFail can dismiss the dialog and finish the activity.
     */
    private void failOnUiThread() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                decodeFail(EngineConfig.EngingModeType.TAKE);
            }
        });
    }

    @Override
    public Point getScreenResolution(Context target) {
        Point screenResolution = new Point();
        Display display = ((WindowManager) target.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        try {
            // Calls getRealMetrics by reflection, which gives the full display size including
            // system bars. If the call throws, the Point is returned still at (0, 0).
            Class<?> c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            screenResolution.x = dm.widthPixels;
            screenResolution.y = dm.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return screenResolution;
    }

    @Override
    protected FinderView setWidthHeight(FinderView customView) {
        /**
         * 是否是长屏
         */
        Point screenResolution;
        int rectLandscapeWidthPercent = 66;
        // The long-screen check runs only when landscape orientation is requested. Other
        // orientations keep the landscape width at 66.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            screenResolution = getScreenResolution(this);
            // On a 2340x1080 display r is about 2.17, which is above 1.78, so the width drops to
            // 60. On a 1920x1080 display r is about 1.778, so it stays at 66. A (0, 0) resolution
            // gives 0/0, which is NaN, and that also leaves 66.
            float r = (float) Math.max(screenResolution.x, screenResolution.y) / (float) Math.min(screenResolution.x, screenResolution.y);
            if (r > 1.78F) {
                rectLandscapeWidthPercent = 60;
            }
        }
        // TIDLPR uses a fixed landscape width of 65 and ignores the long-screen value. TIDJSZCARD
        // and TIDXSZCARD get identical settings.
        if (tengineID == TengineID.TIDLPR) {
            customView.setRectPortraitWidthPercent(85);
            customView.setRectPortraitHeightPercentByWidth(35);
            customView.setRectLandscapeWidthPercent(65);
            customView.setRectLandscapeHeightPercentByWidth(35);
        } else if (tengineID == TengineID.TIDJSZCARD) {
            customView.setRectPortraitWidthPercent(85);
            customView.setRectPortraitHeightPercentByWidth(67);
            // Two points wider than the base landscape width, so 68, or 62 on a long screen.
            customView.setRectLandscapeWidthPercent(rectLandscapeWidthPercent + 2);
            customView.setRectLandscapeHeightPercentByWidth(67);
        } else if (tengineID == TengineID.TIDXSZCARD) {
            customView.setRectPortraitWidthPercent(85);
            customView.setRectPortraitHeightPercentByWidth(67);
            customView.setRectLandscapeWidthPercent(rectLandscapeWidthPercent + 2);
            customView.setRectLandscapeHeightPercentByWidth(67);
        } else if (tengineID == TengineID.TIDBIZLIC) {
            // Only TIDBIZLIC and the default branch set the frame centre to 50, 50. The other
            // branches leave the centre the view already had.
            customView.setRectCenterXPercent(50);
            customView.setRectCenterYPercent(50);
            customView.setRectPortraitWidthPercent(85);
            // With 130 the portrait frame is the only one whose height-by-width value is above
            // 100.
            customView.setRectPortraitHeightPercentByWidth(130);
            customView.setRectLandscapeWidthPercent(rectLandscapeWidthPercent + 2);
            customView.setRectLandscapeHeightPercentByWidth(67);
        } else {
            customView.setRectCenterXPercent(50);
            customView.setRectCenterYPercent(50);
            customView.setRectPortraitWidthPercent(85);
            customView.setRectPortraitHeightPercentByWidth(63);
            customView.setRectLandscapeWidthPercent(rectLandscapeWidthPercent);
            customView.setRectLandscapeHeightPercentByWidth(63);
        }

        return customView;
    }

    @Override
    protected FinderView setTipText(FinderView finderView) {
        // Any tengineID not matched here, including the default branch of setWidthHeight, leaves
        // the view's existing tip text unchanged.
        if (tengineID == TengineID.TIDLPR) {
            finderView.setTipText("将车牌放入框内，并对齐四周边框");
        } else if (tengineID == TengineID.TIDBANK) {
            finderView.setTipText("将银行卡放入框内，并对齐四周边框");
        } else if (tengineID == TengineID.TIDCARD2) {
            // Unlike the other prompts, this one does not ask the user to align the card with the
            // frame.
            finderView.setTipText("拍摄身份证");
        } else if (tengineID == TengineID.TIDXSZCARD) {
            finderView.setTipText("将行驶证放入框内，并对齐四周边框");
        } else if (tengineID == TengineID.TIDJSZCARD) {
            finderView.setTipText("将驾驶证放入框内，并对齐四周边框");
        } else if (tengineID == TengineID.TIDTICKET) {
            finderView.setTipText("将火车票放入框内，并对齐四周边框");
        } else if (tengineID == TengineID.TIDSSCCARD) {
            finderView.setTipText("将社保卡放入框内，并对齐四周边框");
        } else if (tengineID == TengineID.TIDPASSPORT) {
            finderView.setTipText("将护照放入框内，并对齐四周边框");
        } else if (tengineID == TengineID.TIDBIZLIC) {
            finderView.setTipText("将营业执照放入框内，并对齐四周边框");
        } else if (tengineID == TengineID.TIDEEPHK) {
            finderView.setTipText("将港澳通行证放入框内，并对齐四周边框");
        }
        return finderView;
    }
}
