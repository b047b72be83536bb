/*
 * Shows and edits a circular avatar for the current user or the current group, with the mode
 * chosen by the "className" argument from the host. On creation it sets up a camera directory and
 * a pic/temp pair of save directories, then loads the stored portrait URL from the local database
 * into the image view, or shows a default resource if there is none. Tapping the image either
 * opens the account screen or, with a network connection and the right member role, offers a
 * camera/gallery dialog. A picked picture passes through permission checks, an external activity,
 * rotation and downscaling, square cropping and circular display, and is then written to both save
 * directories. Hosts read the saved file through getHeadPath and learn of success through
 * OnPhotoCallback.
 */
package com.group.organizer.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.renrafen.lib.net.NetUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.group.organizer.R;
import com.group.organizer.activity.AccountActivity;
import com.group.organizer.activity.GroupEditActivity;
import com.group.organizer.activity.PersonalInfoActivity;
import com.group.organizer.constant.AppConstant;
import com.group.organizer.dao.DaoManager;
import com.group.organizer.dao.bean.GroupMember;
import com.group.organizer.dao.bean.Groupp;
import com.group.organizer.dao.bean.User;
import com.group.organizer.dialog.CameraGalleryDialog;
import com.group.organizer.manager.SpManager;
import com.group.organizer.manager.StatsManager;
import com.group.organizer.utils.BitmapUtil;
import com.group.organizer.utils.DateUtil;
import com.group.organizer.utils.FileProviderUtil;
import com.group.organizer.utils.FileUtil;
import com.group.organizer.utils.PermissionUtil;
import com.group.organizer.utils.StringUtil;
import com.group.organizer.utils.ToastUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jp.wasabeef.glide.transformations.CropSquareTransformation;

public class PhotoFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Directory the camera writes full-size shots into; onCreate creates it if absent, and it is
     * joined directly with the generated file name when the shot returns.
     */
    private static final String PHOTO_PATH = AppConstant.PHOTO_PATH;

    private static final String PIC = "pic";
    private static final String TEMP = "temp";
    private static final String PICTURE_SUFFIX = ".jpg";

    /**
     * Notified once the cropped picture has been shown and written to both save directories; may
     * stay null, in which case nothing is notified.
     */
    private OnPhotoCallback mOnPhotoCallback;
    public void setOnPhotoCallback(OnPhotoCallback onPhotoCallback) {
        mOnPhotoCallback = onPhotoCallback;
    }

    public interface OnPhotoCallback {
        void onSuccess();
    }

    /**
     * Set only when the host is an AppCompatActivity; onCreate and most later code use it without
     * a null check, so the fragment expects such a host.
     */
    private AppCompatActivity mComActivity;

    private ImageView mImgHead;

    private Uri mPhotoUri;
    /**
     * Name of the pending camera file, set just before the capture intent starts and read back in
     * onActivityResult to locate the shot.
     */
    private String mPhotoFileName;
    private String mHeadStr; // 头像File的名称
    private String mPhotoUrl;
    private String mWhereFrom; // 哪里过来的

    /**
     * Both paths start from the same base; onCreate appends pic/ and temp/ and may then replace
     * them with folders next to the external cache directory.
     */
    private String SAVE_PATH = AppConstant.SAVE_PATH;
    private String TEMP_PATH = AppConstant.SAVE_PATH;
    private int mDefaultResId;

    private CameraGalleryDialog mCameraGalleryDialog;

    private int mMemberType; // 用户类型
    public PhotoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            mComActivity = (AppCompatActivity) activity;
        }
        File file = new File(PHOTO_PATH);
        if (!file.exists()) {
            file.mkdirs();
        }

        // Each instance appends once, so with base B the fields become B + "pic/" and B + "temp/".
        SAVE_PATH += PIC + File.separator;
        TEMP_PATH += TEMP + File.separator;

        /*
         * 读取相同路径下的目录
         */
        File externalCacheDir = mComActivity.getExternalCacheDir();

        // When external storage is available, the parent of getExternalCacheDir is the
        // app-specific external folder, so pic/ and temp/ become siblings of its cache folder and
        // override the AppConstant-based paths.
        if (externalCacheDir != null) {
            File externalStorageDirectory = externalCacheDir.getParentFile();

            if (externalStorageDirectory != null) {
                SAVE_PATH = externalStorageDirectory.getAbsolutePath() + File.separator + PIC + File.separator;
                TEMP_PATH = externalStorageDirectory.getAbsolutePath() + File.separator + TEMP + File.separator;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo, container, false);
        initViews(view);
        // Passing true lets init show the default placeholder before any portrait has loaded.
        init(true);
        return view;
    }

    private void initViews(View view) {
        mImgHead = f(view, R.id.imageView);
        mImgHead.setOnClickListener(this);
    }

    /**
     * Reads "className" to pick user or group mode, then sets the saved-file base name, the
     * default image and the portrait URL, and displays the result; hide controls whether the
     * default resource is shown first, so updateUserHead passes false to keep the current picture
     * during a reload. An unknown or missing className leaves mHeadStr and mPhotoUrl as they were.
     */
    private void init(boolean hide) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            mWhereFrom = bundle.getString("className");

            if (!TextUtils.isEmpty(mWhereFrom)) {
                if (MineCoverFragment.class.getSimpleName().equals(mWhereFrom)) {
                    if (hide) mImgHead.setImageResource(R.mipmap.icon_head_default);
                    // User mode names the file after the user id, for example "userHead_42" for id
                    // 42.
                    mHeadStr = "userHead_" + SpManager.getUserId(mComActivity);
                    mDefaultResId = R.mipmap.icon_head_default;
                    mPhotoUrl = queryPhotoUrl(false);
                }else if(PersonalInfoActivity.class.getSimpleName().equals(mWhereFrom)) {
                    if (hide) mImgHead.setImageResource(R.mipmap.icon_head_default);
                    mHeadStr = "userHead_" + SpManager.getUserId(mComActivity);
                    mDefaultResId = R.mipmap.icon_head_default;
                    mPhotoUrl = queryPhotoUrl(false);
                } else if (GroupEditActivity.class.getSimpleName().equals(mWhereFrom)) {
                    if (hide) mImgHead.setImageResource(R.mipmap.icon_group_head_default);
                    // Group mode keys the file by both ids, so user 42 in group 7 gives
                    // "groupHead_42_7" and each user keeps a separate file per group.
                    mHeadStr = "groupHead_" + SpManager.getUserId(mComActivity)
                            + "_" + SpManager.getGroupId(mComActivity);
                    mDefaultResId = R.mipmap.icon_group_head_default;
                    mPhotoUrl = queryPhotoUrl(true);

                    // Only group mode reads the role, which gates editing in onClick; a missing
                    // value falls back to 0.
                    mMemberType = bundle.getInt("memberType", 0);
                }
            }
        }

        // TextUtils.isEmpty treats both null and "" as no portrait, which covers either outcome of
        // queryPhotoUrl.
        if (!TextUtils.isEmpty(mPhotoUrl)) {
            setImageView(true);
        } else {
            setImageView(false);
        }
    }

    /**
     * With success true, loads mPhotoUrl through Glide with circleCrop and sets the bitmap by hand
     * in the custom target; otherwise shows mDefaultResId directly.
     */
    private void setImageView(boolean success) {
        if (success) {
            Glide.with(this)
                    .asBitmap()
                    .load(mPhotoUrl)
                    .error(mDefaultResId)
                    .circleCrop()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            mImgHead.setImageBitmap(resource);
                        }
                    });
        } else {
            mImgHead.setImageResource(mDefaultResId);
        }
    }

    /**
     * 取头像地址（数据库）
     * @param type: false：用户，true：群组
     */
    private String queryPhotoUrl(boolean type) {
        // Starts as "" so a missing row gives an empty result; when a row exists, whatever
        // getPortrait returns is passed through unchanged.
        String photoUrl = "";
        String userId = SpManager.getUserId(mComActivity);
        String groupId = SpManager.getGroupId(mComActivity);
        if (type) {
            Groupp groupp = DaoManager.getInstance(mComActivity).queryGroup(groupId);
            if (groupp != null) photoUrl = groupp.getPortrait();
        } else {
            User user = DaoManager.getInstance(mComActivity).queryUser(userId);
            if (user != null) photoUrl = user.getPortrait();
        }
        return photoUrl;
    }

    @Override
    public void onClick(View v) {
        // Only the avatar view is handled; mWhereFrom decides the action, and any other className
        // makes the tap do nothing.
        switch (v.getId()) {
            case R.id.imageView:
                if (MineCoverFragment.class.getSimpleName().equals(mWhereFrom)) {
                    Intent intent = new Intent(mComActivity, AccountActivity.class);
                    intent.putExtra("className", MineCoverFragment.class.getSimpleName());
                    startActivity(intent);
                }else if (PersonalInfoActivity.class.getSimpleName().equals(mWhereFrom)) {
                    // Personal info mode needs a network connection before the picker is offered;
                    // when offline it shows a toast instead.
                    if (NetUtil.hasNetWork(mComActivity)) {
                        showDialog();
                    } else {
                        ToastUtil.showBottom(mComActivity, R.string.check_net_connection);
                    }
                } else if (GroupEditActivity.class.getSimpleName().equals(mWhereFrom)) {
                    if (NetUtil.hasNetWork(mComActivity)) {
                        // Group mode also requires the stored member type to equal the Owner or
                        // Manager value; any other role value gets a no-permission toast.
                        if ((mMemberType == GroupMember.GroupMemberType.Owner.value()) || (mMemberType == GroupMember.GroupMemberType.Manager.value())) {
                            showDialog();
                        } else {
                            ToastUtil.showBottom(mComActivity, R.string.no_permission);
                        }
                    } else {
                        ToastUtil.showBottom(mComActivity, R.string.check_net_connection);
                    }
                }
                break;
        }
    }

    private void showDialog() {
        // The dialog is built once and reused on later taps, with a single callback instance.
        if (mCameraGalleryDialog == null) {
            mCameraGalleryDialog = new CameraGalleryDialog(mComActivity, R.style.NewDialogStyle);
            mCameraGalleryDialog.setCallback(new CameraGalleryCallback());
        }
        mCameraGalleryDialog.show();
    }

    private class CameraGalleryCallback implements CameraGalleryDialog.Callback{

        @Override
        public void onCamera() {
            // Runtime permission checks apply only on API 23 and above; older versions launch
            // straight away. When permission is missing, the request is sent with
            // CAMERA_PERMISSION_REQUEST_CODE and capture resumes in onRequestPermissionsResult.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean success = PermissionUtil.checkPermission(mComActivity, PermissionUtil.PERMISSION_TAKE_PHOTO);
                if (success) {
                    startActivityCapture();
                } else {
                    PermissionUtil.requestPermission(mComActivity, PermissionUtil.PERMISSION_TAKE_PHOTO, AppConstant.CAMERA_PERMISSION_REQUEST_CODE);
                }
            } else {
                startActivityCapture();
            }

            //统计
            if (GroupEditActivity.class.getSimpleName().equals(mWhereFrom)) {
                // The statistics event is sent in group mode whether or not the camera actually
                // opened, including when a permission request was shown instead.
                Map<String, String> params = new HashMap<>();
                params.put("type", "camera");
                StatsManager.sendEvent(mComActivity, "group_avatar_edit", params);
            }
        }

        @Override
        public void onGallery() {
            // Same flow as onCamera, but with the storage permission and
            // WRITE_STORAGE_PERMISSION_REQUEST_CODE.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean success = PermissionUtil.checkPermission(mComActivity, PermissionUtil.PERMISSION_EXTERNAL_STORAGE);
                if (success) {
                    startActivityGallery();
                } else {
                    PermissionUtil.requestPermission(mComActivity, PermissionUtil.PERMISSION_EXTERNAL_STORAGE, AppConstant.WRITE_STORAGE_PERMISSION_REQUEST_CODE);
                }
            } else {
                startActivityGallery();
            }

            //统计
            if (GroupEditActivity.class.getSimpleName().equals(mWhereFrom)) {
                Map<String, String> params = new HashMap<>();
                params.put("type", "gallery");
                StatsManager.sendEvent(mComActivity, "group_avatar_edit", params);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Capture restarts only if at least three results came back and the first three are all
        // granted; the length check keeps the index reads in range when fewer are returned.
        if ((requestCode == AppConstant.CAMERA_PERMISSION_REQUEST_CODE) && (grantResults.length >= 3)) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED
                    && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                startActivityCapture();
            }

        } else if ((requestCode == AppConstant.WRITE_STORAGE_PERMISSION_REQUEST_CODE) && (grantResults.length >= 2)) {
            // The gallery path needs the first two results granted.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                startActivityGallery();
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera results carry no data; the shot is read from the file named in
        // startActivityCapture. Cancelled or failed results fall through and change nothing.
        if ((requestCode == AppConstant.FROM_CAMERA) && (resultCode == Activity.RESULT_OK)) {
            Bitmap bitmap = compressImage(PHOTO_PATH + mPhotoFileName);
            setImageView(mImgHead, bitmap);
        } else if ((requestCode == AppConstant.FROM_GALLERY) && (resultCode == Activity.RESULT_OK)) {
            // Gallery results carry the picked content Uri in data; a null intent is ignored.
            if (data != null) {
                Uri uri = data.getData();
                doActivityResult(uri);
            }
        }
    }

    private void doActivityResult(Uri uri) {
        if (uri == null) return;
        // FileUtil turns the content Uri into a file path; if the path is empty, processing stops
        // here and the avatar is left unchanged.
        String path = FileUtil.getPath(mComActivity, uri);
        if (!TextUtils.isEmpty(path)) {
            Bitmap bitmap = compressImage(path);
            setImageView(mImgHead, bitmap);
        }
    }

    /**
     * 获取图片，并处理（去除被系统旋转的角度，根据宽高进行压缩）
     */
    private Bitmap compressImage(String filePath) {

        // The orientation angle is read from the file before decoding so the decoded pixels can be
        // turned upright.
        int angle = BitmapUtil.readPictureDegree(filePath);
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        bitmap = BitmapUtil.rotateBitmap(bitmap, angle); // 图片需要旋转的角度
        if (bitmap != null) {
            int width = bitmap.getWidth(); //得到图片的宽和高度
            int height = bitmap.getHeight();
            // A side longer than 300 pixels triggers sizeCompress with 8, as for a 4000x3000
            // photo; a 200x250 image is returned as decoded.
            if (width > 300 || height > 300) {
                return BitmapUtil.sizeCompress(bitmap, 8);
            } else {
                return bitmap;
            }

        }
        return bitmap;
    }

    private void setImageView(ImageView imageView, String filePath) {
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        Glide.with(this)
                .asBitmap()
                .load(bitmap)
                .error(mDefaultResId)
                .circleCrop()
                .into(imageView);
    }

    /**
     * Shows and saves a newly picked picture. Glide first centre-crops it to a square; in the
     * target callback that square is loaded again with circleCrop into the view. The square
     * itself, not the circle, is written as mHeadStr.jpg to both SAVE_PATH and TEMP_PATH before
     * the callback fires. A null bitmap does nothing.
     */
    private void setImageView(final ImageView imageView, Bitmap bitmap) {
        if (bitmap != null) {
            Glide.with(PhotoFragment.this)
                    .asBitmap()
                    .load(bitmap)
                    .error(mDefaultResId)
                    .apply(RequestOptions.bitmapTransform(new CropSquareTransformation()))
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            Glide.with(PhotoFragment.this)
                                    .asBitmap()
                                    .load(resource)
                                    .error(mDefaultResId)
                                    .circleCrop()
                                    .into(imageView);
                            // 保存文件
                            String name = mHeadStr + PICTURE_SUFFIX;
                            BitmapUtil.saveImage(resource, SAVE_PATH, name); // 缓存
                            BitmapUtil.saveImage(resource, TEMP_PATH, name); // 临时缓存

                            // Called only after both saveImage calls have returned.
                            if (mOnPhotoCallback != null) {
                                mOnPhotoCallback.onSuccess();
                            }
                        }
                    });
        }
    }

    /**
     * Reloads the mode and portrait without showing the default image first; skipped when the
     * fragment is not attached, because init uses the views and the host activity.
     */
    public void updateUserHead() {
        if(isAdded()) init(false);
    }

    /**
     * Returns the absolute path of mHeadStr.jpg inside TEMP_PATH, for example "userHead_42.jpg",
     * only if the directory listing contains that exact name; a missing directory, for which list
     * returns null, or an absent file gives null.
     */
    public String getHeadPath() {
        String name = mHeadStr + PICTURE_SUFFIX;
        String path = null;

        File tempFile = new File(TEMP_PATH);
        String[] files = tempFile.list();
        if (files != null) {
            for (String file : files) {
                if (name.equals(file)) {
                    path = new File(TEMP_PATH + name).getAbsolutePath();
                    break;
                }
            }
        }
        return path;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void startActivityCapture() {
        // The capture target is on external storage, so when storage is not mounted it shows a
        // no-SD-card toast and starts nothing.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // 保存 到 临时文件
            mPhotoFileName = StringUtil.createPhotoFileName(DateUtil.SIMPLE_PATTERN, PICTURE_SUFFIX);
            File file = new File(PHOTO_PATH, mPhotoFileName);
            // The Uri from FileProviderUtil is passed to the camera through EXTRA_OUTPUT, so the
            // camera writes the full image into PHOTO_PATH instead of returning a thumbnail.
            mPhotoUri = FileProviderUtil.getUriForFile(mComActivity, file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
            // The request starts from the host activity with FROM_CAMERA, the code that
            // onActivityResult checks.
            mComActivity.startActivityForResult(intent, AppConstant.FROM_CAMERA);
        } else {
            ToastUtil.showBottom(mComActivity, R.string.no_sdcard);
        }
    }

    /**
     * Asks any app that handles ACTION_GET_CONTENT for an image of any type; the chosen Uri comes
     * back under FROM_GALLERY and goes to doActivityResult.
     */
    private void startActivityGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        mComActivity.startActivityForResult(intent, AppConstant.FROM_GALLERY);
    }
}
