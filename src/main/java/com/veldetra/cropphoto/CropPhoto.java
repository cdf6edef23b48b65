/*
 * A Cordova plugin that gets an image from the gallery or the camera, can pass it through the
 * system crop activity, scales it to configured bounds and returns it as Base64 JPEG text. execute
 * saves the options in fields and starts request 1 (gallery) or 2 (camera), or shows a dialog
 * offering both. onActivityResult continues the chain: requests 1 and 2 go to startPhotoZoom,
 * which either starts a crop as request 3 or encodes the image immediately. Request 3 reloads the
 * cropped file. Fields carry state across these asynchronous steps, so a new execute overwrites
 * the pending options and callback.
 */
package com.veldetra.cropphoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import biz.source_code.base64Coder.Base64Coder;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CropPhoto extends CordovaPlugin {

	/**
	 * The names are fixed, so each capture and each crop overwrites the previous file in the same
	 * folder.
	 */
	private static final String IMG_NAME = "image_sku.jpg";
	private static final String IMG_NAME_THUMBNAIL = "image_sku_thumbnail.jpg";
    public static final String ACTION_CROP = "crop";
	private Activity mRootActivity;
	private CallbackContext mCallbackContext;
	private CordovaPlugin mCropPhotoPlugin;
	/**
	 * Only the exact string "1" enables cropping, as tested in startPhotoZoom.
	 */
	private String needCrop = "1";
	/**
	 * Passed unchanged as the crop activity's aspect extras.
	 */
	private int aspectX = 0;
	private int aspectY = 0;
	/**
	 * The max bounds serve both as loadBitmap's subsampling limits and as resizeBmp's upper
	 * limits; the min bounds are resizeBmp's lower limits.
	 */
	private int maxWidth;// 宽度
	private int maxHeight;// 高度
	private int minWidth;
	private int minHeight;
    /**
     * 1 means gallery and 2 means camera; any other value shows the choice dialog.
     */
    private int fromSource = 0;
	private String imageFullName;
	private String thumbnailImgFullName;
	private Uri thumbnailImgUri;
	
	
	public CropPhoto()
	{
		// The sku_img folder on external storage is created when the plugin is constructed, and
		// the result of mkdirs is not checked.
		String savePath = Environment.getExternalStorageDirectory().getPath() + "/sku_img/";
		File saveDir = new File(savePath);
		if (!saveDir.exists())
		{
			saveDir.mkdirs();
		}
		
		imageFullName = savePath + IMG_NAME;
		thumbnailImgFullName = savePath + IMG_NAME_THUMBNAIL;
		// This Uri is where the crop activity writes its output, and request 3 reads the image
		// back from it.
		thumbnailImgUri = Uri.fromFile(new File(thumbnailImgFullName));
	}

	

	/**
	 * The two buttons start the same requests as execute's direct branches, gallery as 1 and
	 * camera as 2; closing the dialog another way starts neither, so the callback gets no result.
	 */
	private void ShowPickDialog() {
		new AlertDialog.Builder(this.mRootActivity).setTitle("请选择")
				.setNegativeButton("相册", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
						// 设置文件类型
						intentFromGallery.setDataAndType(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								"image/*");
						mCropPhotoPlugin.cordova.startActivityForResult(mCropPhotoPlugin, intentFromGallery, 1);
					}
				})
				.setPositiveButton("拍照", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						// 调用系统的拍照功能
						Intent intentFromCapture = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// 存储照片文件
						intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(new File(imageFullName)));
						// The camera writes to imageFullName, which onActivityResult case 2 reads
						// back.
						mCropPhotoPlugin.cordova.startActivityForResult(mCropPhotoPlugin, intentFromCapture, 2);	
					}
				}).show();
	}

	@Override
	public boolean execute(String action, JSONArray inputs,
			CallbackContext callbackContext) throws JSONException {
		
		// Returning true tells Cordova the call was accepted; the image arrives later through the
		// saved callback.
		boolean rtnFlag = true;
		
		// Only the first argument is read; any field missing from it falls back to
		// optString/optInt defaults, so needCrop becomes "" (no crop), a max size becomes
		// Integer.MAX_VALUE (no bound) and a min size becomes 0.
		JSONObject info = inputs.optJSONObject(0);
		if (info != null) {
			
			needCrop = info.optString("needCrop");
			aspectX = info.optInt("aspectX");
			aspectY = info.optInt("aspectY");
			maxWidth = info.optInt("maxWidth", Integer.MAX_VALUE);
			maxHeight = info.optInt("maxHeight", Integer.MAX_VALUE);
			minWidth = info.optInt("minWidth");
			minHeight = info.optInt("minHeight");
			fromSource = info.optInt("type");
			// The activity, callback and plugin are kept for use in the onActivityResult and
			// dialog handlers, which run later.
			mRootActivity = this.cordova.getActivity();
			mCallbackContext = callbackContext;
			mCropPhotoPlugin = this;

			if (fromSource == 1)
			{
				Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
		    	// 设置文件类型
		    	intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
				
		    	mCropPhotoPlugin.cordova.startActivityForResult(mCropPhotoPlugin, intentFromGallery, 1);	
			}
			else if (fromSource  == 2)
			{
				Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(new File(imageFullName)));
				mCropPhotoPlugin.cordova.startActivityForResult(mCropPhotoPlugin, intentFromCapture, 2);
			}
			else
			{
				ShowPickDialog();
			}
		} else {
			callbackContext.error("未获取到图片裁剪参数");
			rtnFlag = false;
		}

		return rtnFlag;	

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request codes: 1 gallery, 2 camera, 3 crop.
		switch (requestCode) {
		case 1:
			// Here only the presence of data is checked; data.getData() holds the picked image's
			// Uri.
			if (data != null) {
				startPhotoZoom(data.getData());
			}
			break;
		case 2:
			// The camera sends its image to EXTRA_OUTPUT rather than in data, so the fixed file is
			// read instead.
			if (resultCode == Activity.RESULT_OK) {
				File tempFile = new File(imageFullName);
				startPhotoZoom(Uri.fromFile(tempFile));
			}
			break;
		case 3:
			if (resultCode == Activity.RESULT_OK) {
				upload(thumbnailImgUri);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 裁剪图片方法实现
	 */
	public void startPhotoZoom(Uri uri) {


		if ("1".equals(needCrop)) {
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			// 设置裁剪
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", aspectX);
			intent.putExtra("aspectY", aspectY);
			intent.putExtra("scale", true);
			// Together with return-data false, this makes the crop write to the thumbnail file
			// rather than return the bitmap in the intent; case 3 reads that file.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, thumbnailImgUri);
			intent.putExtra("return-data", false);
			mCropPhotoPlugin.cordova.startActivityForResult(mCropPhotoPlugin, intent, 3);			
		} else {

			// Without a crop, the full image is decoded with no subsampling and then scaled by
			// resizeBmp.
			Bitmap bm = decodeUriAsBitmap(uri);
			if (bm == null) {
				mCallbackContext.error("图片读取失败");
				return;
			}
			Bitmap resizePic = resizeBmp(bm);
			String res = bitmapToBase64(resizePic);
			mCallbackContext.success(res);		
		}
		
	}

	private void upload(Uri fileUri) {
		String res = "";
		if (fileUri != null) {

			try {
				// Decoding, scaling or encoding can throw, and any exception is sent to the
				// callback as an error with its message.
				Bitmap photo = loadBitmap(fileUri.getPath(), maxWidth, maxHeight);

				Bitmap resizePic = resizeBmp(photo);
				res = bitmapToBase64(resizePic);
				photo.recycle();
				mCallbackContext.success(res);
			} catch (Exception e) {
				mCallbackContext.error(e.getMessage());
			}
		}
	}
	
	
	/**
	 * 加载本地图片
	 */
	private Bitmap loadBitmap(String url, int pwidth, int pheight) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first decode reads only the image dimensions and allocates no pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(url, opts);
		opts.inJustDecodeBounds = false;
		
		// Each dimension is divided by its own bound, and the larger integer ratio becomes the
		// sample size; e.g. 4000x3000 with bounds 800x500 gives 3000/500=6 and 4000/800=5, so 6.
		// Zero bounds make the float division infinite, which casts to Integer.MAX_VALUE.
		int heightRatio = (int) ((float)opts.outHeight / pheight);
		int widthRatio = (int) ((float)opts.outWidth / pwidth);
		
		if (widthRatio > heightRatio)
			opts.inSampleSize = widthRatio;
		else
			opts.inSampleSize = heightRatio;
		
		// An image smaller than both bounds gives ratios of 0, which are raised to 1, meaning full
		// resolution.
		if ( opts.inSampleSize <= 0 )
		{
			opts.inSampleSize = 1;
		}
		return BitmapFactory.decodeFile(url, opts);
	}

	// 将图片URI转成Bitmap
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try {
			InputStream in = this.cordova.getActivity()
					.getContentResolver().openInputStream(uri);
			// decodeStream returns null for data it cannot decode, and startPhotoZoom reports that
			// case as an error.
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}

	// 对图片进行处理，调整大小
	private Bitmap resizeBmp(Bitmap bm) {
		
		if (bm == null)
			return null;

		float scaleWidth = 1, scaleHeight = 1, scale=1;
		int width = bm.getWidth();
		int height = bm.getHeight();
		
		// The max check wins; for example, 2000x1000 with max 1000x1000 gives scales 0.5 and 1.0,
		// and the smaller (0.5) gives 1000x500. For an image within the max bounds, 100x300 with
		// min 200x200 gives 2.0 and 0.67, and the larger gives 200x600.
		if (width > maxWidth || height > maxHeight) {
			scaleWidth = (float) maxWidth / width;
			scaleHeight = (float) maxHeight / height;
			
			if(scaleWidth < scaleHeight)
				scale = scaleWidth;
			else
				scale = scaleHeight;
			
		} else if(width < minWidth || height < minHeight)
		{
			scaleWidth = (float) minWidth / width;
			scaleHeight = (float) minHeight / height;
			
			if(scaleWidth > scaleHeight)
				scale = scaleWidth;
			else
				scale = scaleHeight;
		}


		// 按计算出的比例对图片进行缩放
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		// A scale of 1 keeps the original dimensions.
		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
	}
	
	private String bitmapToBase64(Bitmap btmap) {
		if (btmap == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The image is encoded as JPEG at quality 85.
		btmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
		byte[] buffer = baos.toByteArray();
		// The bitmap passed in is recycled here, so callers must not draw from it afterwards.
		btmap.recycle();
		// encodeLines splits the Base64 text into lines separated by line breaks.
		return new String(Base64Coder.encodeLines(buffer));

	}
}
