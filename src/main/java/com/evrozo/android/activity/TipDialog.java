/*
 * Shows a tip message in a dialog built from a custom style and layout. Touches outside the dialog
 * do not dismiss it.
 */
package com.evrozo.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evrozo.android.cameraview.R;

public class TipDialog extends AlertDialog {

    private TextView tvText;

    public TipDialog(Context context) {
        super(context, R.style.dialog_tip);// 使用自定义dialog样式
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tip_dialog);// 重点：此处为自定义布局
        tvText = findViewById(R.id.tv_text);
        setCanceledOnTouchOutside(false);
    }

    //设置提示文字
    public void setTipText(String text) {
        // tvText is set only in onCreate, which runs when the dialog is created or first shown, so
        // text passed before that is dropped.
        if (tvText != null) {
            tvText.setText(text);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
