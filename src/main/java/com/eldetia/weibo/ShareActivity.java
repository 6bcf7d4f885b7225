/*
 * Posts a share status through the Weibo SDK StatusesAPI and reports the outcome with toasts.
 * onCreate reads the song, level and instrument code from the intent and fills one of three random
 * templates with a product name and role. It copies a bundled icon into the app's files directory
 * and uploads either the caller's own text and picture or the template with that icon, then
 * finishes at once. The compose buttons and the camera result path share mPicPath and mContent,
 * and a send posts with the picture when mPicPath is set. The RequestListener callbacks only show
 * toasts and may finish.
 */
package com.eldetia.weibo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.eldetia.coolbass.R;
import com.eldetia.coolseries.CoolSeries;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class ShareActivity extends Activity implements View.OnClickListener, RequestListener {
	
	public static final String EXTRA_WEIBO_CONTENT = "com.weibo.android.content";
	public static final String EXTRA_ACCESS_TOKEN = "com.weibo.android.accesstoken";
	public static final String EXTRA_EXPIRES_IN = "com.weibo.android.token.expires";
	public static final String EXTRA_PIC_URI = "com.weibo.android.pic.uri";
	public static final int WEIBO_MAX_LENGTH = 140;

	private EditText mEdit;
	private TextView mTextNum;
	private Button mSend;
	private Button mPhoto;
	private ImageView mImage;
	private FrameLayout mPiclayout;
	/**
	 * Each template takes four values in order: product name, song name, level and role name.
	 */
	private String[] content = {"看我用#%s#弹了首《%s》,达到了%s级[%s]的水平,谁要来跟我PK呢!立即下载","#%s#新版超好玩,看我轻松弹奏了一首《%s》,获得了%s级[%s]的称号。立即下载","看我用#%s#弹的《%s》,苦练成了%s级[%s],好有成就感啊!立即下载"};
	private Random random = new Random();

	private String mPicPath = "";
	/**
	 * nextInt(3) yields 0, 1 or 2, so one of the three templates is picked per instance before
	 * onCreate fills it.
	 */
	private String mContent = content[random.nextInt(3)];
	private String mAccessToken = "";
	private String songNameString = "";
	private String scoreString = "";
	private String levelString = "";
	private String shareContent = "";
	private String instrumentSt = "";
	static Uri imageUri;

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.weibosdk_btnClose) {
			finish();
		}

		// 拍照按钮
		else if(id == R.id.weibosdk_btnPhoto){
			takePicture();
		}

		// 发送按钮
		else if (id == R.id.weibosdk_btnSend) {
			// The request uses CoolSeries.accessToken, while the login check below tests the token
			// passed in the intent.
			StatusesAPI api = new StatusesAPI(CoolSeries.accessToken);

			if (!TextUtils.isEmpty(mAccessToken)) {
				mContent = mEdit.getText().toString()+"http://a.app.qq.com/o/simple.jsp?pkgname=com.eldetia.coolkeyboard";
				if (TextUtils.isEmpty(mContent))
					Toast.makeText(this, "请输入内容!", Toast.LENGTH_LONG).show();
				else {
					// TextUtils.isEmpty treats null as empty, so after the picture is deleted
					// (mPicPath null) the send falls to a text-only update.
					if (!TextUtils.isEmpty(mPicPath)) {
						api.upload(mContent, mPicPath, "90.0", "90.0", this);
						Toast.makeText(this, "正在发布，请稍后...", Toast.LENGTH_LONG).show();
						// Finishes without waiting for the callback; a text-only update keeps the
						// activity open until onComplete finishes it.
						finish();
					} else {
						api.update(mContent, "90.0", "90.0", this);
					}
				}
			} else {
				Toast.makeText(this, getString(R.string.weibosdk_please_login), Toast.LENGTH_LONG).show();
			}
		}

		// "删除所有"按钮
		else if (id == R.id.weibosdk_ll_text_limit_unit) {
			// 定义并显示一个Alert Dialog
			Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.weibosdk_attention).setMessage(R.string.weibosdk_delete_all).setPositiveButton(R.string.weibosdk_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {
					mEdit.setText("");
				}
			}).setNegativeButton(R.string.weibosdk_cancel, null).create();
			dialog.show();

		}

		// "删除图片"按钮
		else if (id == R.id.weibosdk_ivDelPic) {
			// 定义并显示一个Alert Dialog
			Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.weibosdk_attention).setMessage(R.string.weibosdk_del_pic).setPositiveButton(R.string.weibosdk_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {
					mPiclayout.setVisibility(View.GONE);
					// Cleared so the send button no longer uploads the removed picture.
					mPicPath = null;
				}
			}).setNegativeButton(R.string.weibosdk_cancel, null).create();
			dialog.show();
		}

	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibosdk_share_mblog_view);
		mEdit = findViewById(R.id.weibosdk_etEdit);
		mPiclayout = findViewById(R.id.weibosdk_flPic);
		mImage = findViewById(R.id.weibosdk_ivImage);
		// One listener handles all five buttons; onClick branches on the view ID.
		for (int id : new int[] { R.id.weibosdk_btnClose, R.id.weibosdk_btnSend, R.id.weibosdk_btnPhoto, R.id.weibosdk_ll_text_limit_unit, R.id.weibosdk_ivDelPic }) {
			findViewById(id).setOnClickListener(this);
		}
		Intent in = getIntent();
		mAccessToken = in.getStringExtra(EXTRA_ACCESS_TOKEN);
		songNameString = in.getStringExtra("songName");
		scoreString = in.getStringExtra("score");
		levelString = in.getStringExtra("level");
		instrumentSt = in.getStringExtra("instrumentSt");
		String shareContentStr = in.getStringExtra("shareContent");
		String sharePicPathStr = in.getStringExtra("sharePicPath");
		String product_name;
		String user_name;
		// The caller must supply instrumentSt: codes 1, 2, 4 and 8 pick keyboard, acoustic guitar,
		// electric guitar and bass, and any other value picks drums.
		if(instrumentSt.equals("1")) {
			product_name = "酷键盘";
			user_name = "钢琴师";
		}
		else if(instrumentSt.equals("2")){
			product_name = "酷木吉他";
			user_name = "吉他手";
		}
		else if(instrumentSt.equals("4")){
			product_name = "酷电吉他";
			user_name = "电吉他手";
		}
		else if(instrumentSt.equals("8")){
			product_name = "酷贝斯";
			user_name = "贝斯手";
		}
		else {
			product_name = "酷架子鼓";
			user_name = "鼓手";
		}
		Log.i("ShareActivity", "songName = " + songNameString + " score = " + scoreString + " level = " + levelString+"instrumentSt = "+instrumentSt);
		
		// Fills the template chosen at construction; scoreString is read but not placed in the
		// text.
		mContent = String.format(mContent,product_name,songNameString,levelString, user_name);
				
				String appRoot = getFilesDir().getAbsolutePath();
		String pathString = appRoot+"/assets/icon_keyboard.png";
		Log.i("Path", pathString);
		mContent += "http://a.app.qq.com/o/simple.jsp?pkgname=com.eldetia.coolkeyboard";
		StatusesAPI api = new StatusesAPI(CoolSeries.accessToken);
		// 把assets中的图标复制到应用目录下，作为默认分享图片
		InputStream isa = null;
		FileOutputStream fos = null;
		// Assets are not plain files, so the icon is copied into the files directory to give
		// upload a real path.
		try {
			isa = getAssets().open("icon_keyboard.png");
			
			File iconFile = new File(appRoot+"/"+"icon_keyboard.png");
			fos = new FileOutputStream(iconFile);
			
			byte[] buf = new byte[isa.available()];
			isa.read(buf);
			fos.write(buf);
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			try {
				if (fos != null) fos.close();
				if (isa != null) isa.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
		
		// Caller-supplied content wins only when both the picture path and the text are non-empty;
		// otherwise the template and the copied icon are sent.
		if(sharePicPathStr != null && sharePicPathStr.length() > 0 && shareContentStr != null && shareContentStr.length() > 0)
		{
			api.upload(shareContentStr + "http://a.app.qq.com/o/simple.jsp?pkgname=com.eldetia.coolkeyboard", sharePicPathStr, "90.0", "90.0", this);
		}
		else 
		{
			api.upload(mContent, appRoot+"/"+"icon_keyboard.png" , "90.0", "90.0", this);
		}
		Toast.makeText(this, "正在发布，请稍后...", Toast.LENGTH_LONG).show();
		// Finishes right after starting the upload, so the result toasts are posted while the
		// activity is finishing.
		finish();
	}
	
	//收到流数据转换为byte
	private byte[] inputStreamToByte(InputStream is) throws IOException {
		// Reads one byte at a time until read returns -1 and returns everything buffered in
		// memory.
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		int ch;
		while ((ch = is.read()) != -1) {
			bytestream.write(ch);
		}
		byte imgdata[] = bytestream.toByteArray();
		bytestream.close();
		return imgdata;
	}

	@Override
	public void onComplete(String response) {
		// Posted through runOnUiThread so the toast works whichever thread delivers the callback.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ShareActivity.this, R.string.weibosdk_send_sucess, Toast.LENGTH_LONG).show();
			}
		});

		finish();
	}

	@Override
	public void onIOException(IOException e) {
		// Wraps the I/O failure so both error kinds share the same failure toast.
		onError(new WeiboException(e.getMessage()));
	}

	@Override
	public void onError(WeiboException e) {
		System.out.println(e);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ShareActivity.this, "分享失败，您可以继续玩音乐", Toast.LENGTH_LONG).show();
			}
		});

	}
	
	public native int replaceScene(int state);
	public native int sinaShare(int state);

	public void takePicture(){
		//调用android的相机  
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);   
        //照片保存的路径和文件名  
        File photo = new File(Environment.getExternalStorageDirectory(), "pic1.jpg");  
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));  
        imageUri = Uri.fromFile(photo);
        // The camera writes the full image to the file given as EXTRA_OUTPUT; imageUri is kept so
        // onActivityResult can find it, and 33 is the request code.
        startActivityForResult(intent, 33);	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The request and result codes are not checked, so any returning activity runs this logic.
		Bitmap photo = null;

		// With a returned intent, the image is decoded from its data URI, or else the thumbnail in
		// the data extra is shown; mPicPath is left unchanged in this branch.
		if (data != null) {
			Uri uri = data.getData();
			if (uri != null) {
				photo = BitmapFactory.decodeFile(uri.getPath()); 
				System.out.println(mPicPath);
			}
			if (photo == null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					photo = (Bitmap) bundle.get("data");
					mImage.setImageBitmap(photo);
				}
			}
		}
		else {  
	        // With no returned intent, the image is read from the EXTRA_OUTPUT file, and storing
	        // its path lets the send button upload it.
	        mPicPath = imageUri.getPath();
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        // Decodes at half width and height, so a 4000x3000 photo becomes 2000x1500, a quarter
	        // of the pixels.
	        options.inSampleSize = 2;
	        options.inDither = true;
	        photo = BitmapFactory.decodeFile(mPicPath, options);
	        mPiclayout.setVisibility(View.VISIBLE);
			mImage = findViewById(R.id.weibosdk_ivImage);
			mImage.setImageBitmap(photo);

			Util.showToast(this, mPicPath);
	    }  
	}
}
