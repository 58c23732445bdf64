/*
 * Runs the sign-up screen. It collects a username, email, password and an optional profile
 * picture, then creates the account on a background AsyncTask and stores the returned credentials
 * in SharedPreferences. A picture is chosen through a dialog (camera or gallery), comes back
 * through onActivityResult, is sent to a square crop, and then a processing task decodes or saves
 * it and sets userProfilePic. The registration task reads userProfilePic to decide between the
 * upload-with-picture and plain API calls. The host must be SignUp: onAttach, onCreate and
 * onActivityCreated set the callback, activity reference, preferences and progress dialog before
 * any task runs.
 */
package com.dorsaza.mivoro.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsaza.mivoro.R;
import com.dorsaza.mivoro.SignUp;
import com.dorsaza.mivoro.utils.CircleTransformation;
import com.dorsaza.mivoro.utils.Utils;
import com.dorsaza.mivoro.widgets.ActionTextSpan;
import com.mivoro.api.MivoroAPI;
import com.mivoro.api.models.User;
import com.squareup.picasso.Picasso;
import com.urbanairship.push.PushManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class RegisterFragment extends Fragment {

    private EditText edtUsername, edtEmail, edtPassword;
    private ImageView imgEmailCheck, imgPasswordCheck, imgUsernameCheck, imgPicCircle;
    private RelativeLayout layoutProfilePic;
    private TextView txtProfilePic;
    private ProgressDialog progressDialog;
    private ScrollView layoutScroll;

    /**
     * Captured in onCreateOptionsMenu and null before that; the text watchers swallow the
     * resulting exception, so typing before the menu exists only skips the icon update.
     */
    private Menu menu;

    /**
     * Replaced on every submit; only the latest instance is seen by onDestroy for cancellation.
     */
    private TaskRegisterViaEmail taskRegisterViaEmail;

    /**
     * Built once in onCreate with the "regular" font; its typeface is applied to all three input
     * fields.
     */
    private ActionTextSpan spanFont;

    /**
     * Set in onCreate by casting the host; used for system services, font helpers and the
     * onRegistered call after a successful sign-up.
     */
    private SignUp activity;

    /**
     * storagePicFileURI holds the image URI returned in result data; takenPicFileURI is the
     * external-storage file handed to the camera or document picker, set when the dialog option is
     * chosen and read back in the REQUESTCODE_CAMERA_SDCARD branch.
     */
    private Uri storagePicFileURI, takenPicFileURI;

    /**
     * Each source gets its own code so onActivityResult can pick the matching branch; PIC_CROP is
     * the shared second step every source leads to.
     */
    private final int 	REQUESTCODE_GALLERY			= 0x1,
                        REQUESTCODE_CAMERA			= 0x2,
                        REQUESTCODE_CAMERA_SDCARD	= 0x3,
                        REQUESTCODE_GALLERY_KITKAT	= 0x4,
            PIC_CROP					= 0x5
    ;


    /**
     * Private preferences file: the "domain" value is read at registration and the user fields are
     * written after success.
     */
    private final String PREFS_NAME = "mivoroPrefFile";
    /**
     * takenPicFileName is where the camera writes its full image; profilePicFileName is the crop
     * output that getTempFile always points to.
     */
    private final String takenPicFileName	= "rithmpic.tmp", profilePicFileName = "mivoroProfile.jpg";
    private SharedPreferences mSharedPreferences;

    /**
     * Set only by a processing task that finished with a result; a non-null value switches
     * registration to the picture-upload call.
     */
    private Bitmap userProfilePic;

    /**
     * Kept so onDestroy can cancel a picture task that is still running.
     */
    private TaskProcessImageFile taskProcessImageFile;
    private TaskProcessImageBitmap taskProcessImageBitmap;

    public RegisterFragment(){
        // Empty constructor required for fragment subclasses
    }

    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Specify that we have a menu item
        setHasOptionsMenu(true);

        // Get callback to parent activity
        activity = (SignUp)getActivity();

        // Create span
        spanFont = new ActionTextSpan(activity, "regular");

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_register, container, false);

        // UI variables assignment
        edtUsername     = (EditText)v.findViewById(R.id.edtUsername);
        edtEmail        = (EditText)v.findViewById(R.id.edtEmail);
        edtPassword     = (EditText)v.findViewById(R.id.edtPassword);
        imgEmailCheck   = (ImageView)v.findViewById(R.id.imgEmailCheck);
        imgPasswordCheck = (ImageView)v.findViewById(R.id.imgPasswordCheck);
        imgUsernameCheck = (ImageView)v.findViewById(R.id.imgUsernameCheck);
        layoutProfilePic = (RelativeLayout)v.findViewById(R.id.layoutProfilePic);
        txtProfilePic = (TextView)v.findViewById(R.id.txtProfilePic);
        imgPicCircle = (ImageView)v.findViewById(R.id.imgPicCircle);
        layoutScroll = (ScrollView)v.findViewById(R.id.layoutScroll);

        // The label is re-set as underlined styled text, and each hint is replaced by a styled
        // copy of itself in the same font.
        txtProfilePic.setText(Utils.setFontUnderLine(activity, txtProfilePic.getText().toString(), "regular"));
        edtUsername.setHint(Utils.setFont(activity, edtUsername.getHint().toString(), "regular"));
        edtEmail.setHint(Utils.setFont(activity, edtEmail.getHint().toString(), "regular"));
        edtPassword.setHint(Utils.setFont(activity, edtPassword.getHint().toString(), "regular"));

        edtUsername.setTypeface(spanFont.getCurrentTypeface());
        edtEmail.setTypeface(spanFont.getCurrentTypeface());
        edtPassword.setTypeface(spanFont.getCurrentTypeface());

        // Username EditText -> Add Text Watcher
        edtUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable editable) {
                int checkImgVisibility = View.INVISIBLE;

                if (edtUsername.getText().toString().length()>0) {
                    checkImgVisibility = View.VISIBLE;
                }
                imgUsernameCheck.setVisibility(checkImgVisibility);

                int continueResource=R.drawable.icon_arrow_next_50;

                if (edtEmail.getText().toString().length()>0
                        && edtPassword.getText().toString().length()>0
                        && edtUsername.getText().toString().length()>0){
                    continueResource = R.drawable.icon_arrow_next;
                }

                // menu is null until onCreateOptionsMenu runs; the NullPointerException is caught
                // and the icon catches up on the next edit.
                try{
                    MenuItem menuItem = menu.findItem(R.id.menuActionNext);
                    menuItem.setIcon(continueResource);
                }catch (Exception ignored) {}
            }
        });

        // Email EditText -> Add Text Watcher
        edtEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable editable) {
                int checkImgVisibility = View.INVISIBLE;

                if (edtEmail.getText().toString().length()>0) {
                    checkImgVisibility = View.VISIBLE;
                }
                imgEmailCheck.setVisibility(checkImgVisibility);

                int continueResource=R.drawable.icon_arrow_next_50;

                if (edtEmail.getText().toString().length()>0
                        && edtPassword.getText().toString().length()>0
                        && edtUsername.getText().toString().length()>0){
                    continueResource = R.drawable.icon_arrow_next;
                }

                try{
                    MenuItem menuItem = menu.findItem(R.id.menuActionNext);
                    menuItem.setIcon(continueResource);
                }catch (Exception ignored) {}
            }
        });

        // Password EditText -> Add Text Watcher
        edtPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable editable) {
                int checkImgVisibility = View.INVISIBLE;

                if (edtPassword.getText().toString().length()>0) {
                    checkImgVisibility = View.VISIBLE;
                }
                imgPasswordCheck.setVisibility(checkImgVisibility);

                int continueResource=R.drawable.icon_arrow_next_50;

                if (edtEmail.getText().toString().length()>0
                        && edtPassword.getText().toString().length()>0
                        && edtUsername.getText().toString().length()>0){
                    continueResource = R.drawable.icon_arrow_next;
                }

                try{
                    MenuItem menuItem = menu.findItem(R.id.menuActionNext);
                    menuItem.setIcon(continueResource);
                }catch (Exception ignored) {}
            }
        });

        // Username text button
        imgUsernameCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edtUsername.setText("");
            }
        });

        // Email text button
        imgEmailCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edtEmail.setText("");
            }
        });

        // Password text button
        imgPasswordCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edtPassword.setText("");
            }
        });

        // On gaining focus a new main-thread Handler posts the scroll 500 ms later; scrolling by
        // the full view height pushes the ScrollView to its bottom, since ScrollView clamps the
        // amount to its range.
        edtUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (focus) {
                    // Scrolls scrollview to bottom
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            layoutScroll.smoothScrollBy(0, layoutScroll.getHeight());
                        }
                    }, 500L);
                }
            }
        });

        edtEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (focus) {
                    // Scrolls scrollview to bottom
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            layoutScroll.smoothScrollBy(0, layoutScroll.getHeight());
                        }
                    }, 500L);
                }
            }
        });

        edtPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (focus) {
                    // Scrolls scrollview to bottom
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            layoutScroll.smoothScrollBy(0, layoutScroll.getHeight());
                        }
                    }, 500L);
                }
            }
        });

        // The keyboard's Done key on the password field repeats the Next validation and starts the
        // same task. It returns false, so the default editor action handling still runs.
        edtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!(edtUsername.getText().toString().length()>0
                            && edtEmail.getText().toString().length()>0
                            && edtPassword.getText().toString().length()>0)) {
                        Toast.makeText(getActivity(), R.string.errorFillInEditText, Toast.LENGTH_SHORT).show();
                    } else {
                        hideKeyboard();
                        setProgressBar(getString(R.string.progressRegisterAccount));
                        taskRegisterViaEmail = new TaskRegisterViaEmail();
                        // On Honeycomb and later the thread-pool executor runs the task in
                        // parallel rather than on the serial default. The argument order email,
                        // password, username matches param[0..2] in doInBackground.
                        if (Utils.hasHoneycomb()) {
                            taskRegisterViaEmail.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, edtEmail.getText().toString(), edtPassword.getText().toString(), edtUsername.getText().toString() );
                        } else {
                            taskRegisterViaEmail.execute(edtEmail.getText().toString(), edtPassword.getText().toString(), edtUsername.getText().toString() );
                        }
                    }
                }
                return handled;
            }
        });

        // Built once per view. Item 0 of displaypic_options opens the camera and item 1 the
        // picker; any other index does nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.txtTitleChoosePhoto));
        builder.setItems(R.array.displaypic_options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                Intent intent;
                switch(which){
                    case 0:
                        // With storage mounted, the camera writes to the fixed file and answers
                        // under REQUESTCODE_CAMERA_SDCARD. Otherwise no output target is given and
                        // the request is started on the host activity, not this fragment; the
                        // REQUESTCODE_CAMERA branch below reads the image URI from the returned
                        // data.
                        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                            File f = new File(Environment.getExternalStorageDirectory(), takenPicFileName);
                            takenPicFileURI = Uri.fromFile(f);
                            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, takenPicFileURI);
                            startActivityForResult(intent, REQUESTCODE_CAMERA_SDCARD);
                        }else{
                            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            getActivity().startActivityForResult(intent, REQUESTCODE_CAMERA);
                        }
                        break;
                    case 1:
                        // On KitKat and later ACTION_OPEN_DOCUMENT is used and answered under
                        // REQUESTCODE_GALLERY_KITKAT, where its permission flags are forwarded to
                        // the cropper. Older versions use a GET_CONTENT chooser.
                        if(Utils.hasKitkat()) {
                            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("image/*");
                            File f = new File(Environment.getExternalStorageDirectory(), takenPicFileName);
                            takenPicFileURI = Uri.fromFile(f);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, takenPicFileURI);
                            startActivityForResult(intent, REQUESTCODE_GALLERY_KITKAT);
                        } else {
                            intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(Intent.createChooser(intent, getString(R.string.txtTitleChoosePhoto)), REQUESTCODE_GALLERY );
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        // Created once here and shown again on every tap of the picture area.
        final Dialog dialog = builder.create();

        layoutProfilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.show();
            }
        });


        return v;
    }

    /**
     * Hiding the keyboard needs the focused view's window token.
     */
    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // check if no view has focus:
        View focusedView = activity.getCurrentFocus();
        if (focusedView != null) {
            inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onDestroy() {
        // Only tasks in RUNNING state are cancelled, with interruption; a finished or
        // never-created task is left alone.
        if ((taskRegisterViaEmail != null) && (taskRegisterViaEmail.getStatus() == AsyncTask.Status.RUNNING)) {
            taskRegisterViaEmail.cancel(true);
        }
        if ((taskProcessImageBitmap != null) && (taskProcessImageBitmap.getStatus() == AsyncTask.Status.RUNNING)) {
            taskProcessImageBitmap.cancel(true);
        }
        if ((taskProcessImageFile != null) && (taskProcessImageFile.getStatus() == AsyncTask.Status.RUNNING)) {
            taskProcessImageFile.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The first progressDialog gives stopProgressBar an instance
        // before setProgressBar ever runs.
        mSharedPreferences = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        progressDialog = new ProgressDialog(getActivity());
        super.onActivityCreated(savedInstanceState);
    }

    /******************************************************************************
    // Callback to parent activity
    *******************************************************************************/
    public IMixPanelEvent_Registration callbackMixPanel;
    public interface IMixPanelEvent_Registration {
        /**
         * Receives the registration result, which may be null or unsuccessful, and the event type,
         * which is "Email" from this fragment.
         */
        public void OnRegistrationMixPanel_SignUp(User user, String eventType);
    }

    // Over-ride Fragment.onAttach(), check that the parent activity is SignUp
    @Override
    public void onAttach(Activity activity){
        // The interface cast succeeds only if SignUp implements IMixPanelEvent_Registration; any
        // other host gets a ClassCastException here.
        if (activity instanceof SignUp){
            callbackMixPanel = (IMixPanelEvent_Registration) activity;
        }else{
            throw new ClassCastException("Activity does implement callbacks");
        }
        super.onAttach(activity);
    }

    // Over-ride Fragment.onDetach(), set callback 'listener' to null
    @Override
    public void onDetach(){
        callbackMixPanel=null;
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Stored before inflation; the Next item lookups in the watchers work as soon as inflate
        // has added it.
        this.menu = menu;
        inflater.inflate(R.menu.register, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // true marks the Next item as consumed; any other item falls through to the default
        // handling.
        boolean bReturn = true;
        switch (item.getItemId())
        {
            case R.id.menuActionNext:

                // is each field filled in
                if (!(edtUsername.getText().toString().length()>0
                        && edtEmail.getText().toString().length()>0
                        && edtPassword.getText().toString().length()>0)) {
                    Toast.makeText(getActivity(), R.string.errorFillInEditText, Toast.LENGTH_SHORT).show();
                }else {
                    hideKeyboard();

                    // Offline shows a toast and starts nothing, so no progress dialog appears.
                    if (Utils.isOnline(getActivity())) {
                        setProgressBar(getString(R.string.progressRegisterAccount));

                        taskRegisterViaEmail = new TaskRegisterViaEmail();
                        if (Utils.hasHoneycomb()) {
                            taskRegisterViaEmail.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, edtEmail.getText().toString(), edtPassword.getText().toString(), edtUsername.getText().toString() );
                        } else {
                            taskRegisterViaEmail.execute(edtEmail.getText().toString(), edtPassword.getText().toString(), edtUsername.getText().toString() );
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.errorConnectToInternetGeneral, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                bReturn = super.onOptionsItemSelected(item);
                break;
        }
        return bReturn;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The crop is asked for a square of this size: 512 x 512 on Honeycomb and later, 256 x 256
        // before.
        int outputResolution = Utils.hasHoneycomb() ? 512 : 256;

        // Camera result without storage: the image URI from the returned intent goes to the
        // cropper with return-data true. Any failure, including a missing crop activity, shows the
        // same cropper error toast.
        if(requestCode==REQUESTCODE_CAMERA&&resultCode==Activity.RESULT_OK){
            if(data!=null){
                try{
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    storagePicFileURI = data.getData();
                    intent.setDataAndType(storagePicFileURI, "image/*");
                    intent.putExtra("crop", "true");
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    intent.putExtra("outputX", outputResolution);
                    intent.putExtra("outputY", outputResolution);
                    intent.putExtra("scale", true);
                    intent.putExtra("return-data", true);
                    intent.putExtra("noFaceDetection", false);
                    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                    // getTempUri is null when storage is not mounted; the crop then has no file
                    // target and only the inline "data" bitmap is available.
                    if (getTempUri() != null) {
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
                    }
                    startActivityForResult(intent, PIC_CROP);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.errorFindingCropper, Toast.LENGTH_SHORT).show();
                } catch (Exception e){
                    Toast.makeText(getActivity(), R.string.errorFindingCropper, Toast.LENGTH_SHORT).show();
                }
            }
        }else if(requestCode==REQUESTCODE_CAMERA_SDCARD&&resultCode==Activity.RESULT_OK){
            Intent intent = null;

            try{
                if(takenPicFileURI!=null){
                    try{
                        intent = new Intent("com.android.camera.action.CROP");
                        intent.setDataAndType(takenPicFileURI, "image/*");
                        intent.putExtra("crop", "true");
                        intent.putExtra("aspectX", 1);
                        intent.putExtra("aspectY", 1);
                        intent.putExtra("outputX", outputResolution);
                        intent.putExtra("outputY", outputResolution);
                        intent.putExtra("scale", true);
                        intent.putExtra("return-data", true);
                        intent.putExtra("noFaceDetection", false);
                        if (getTempUri() != null) {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
                        }
                        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                        startActivityForResult(intent, PIC_CROP);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getActivity(), R.string.errorFindingCropper, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.errorFindingCropper, Toast.LENGTH_SHORT).show();
            }
        }else if(requestCode==REQUESTCODE_GALLERY&&resultCode==Activity.RESULT_OK){
            if(data!=null){
                try{
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    storagePicFileURI = data.getData();
                    intent.setDataAndType(storagePicFileURI, "image/*");
                    intent.putExtra("crop", "true");
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    intent.putExtra("outputX", outputResolution);
                    intent.putExtra("outputY", outputResolution);
                    intent.putExtra("scale", true);
                    intent.putExtra("return-data", true);
                    intent.putExtra("noFaceDetection", false);
                    if (getTempUri() != null) {
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
                    }
                    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                    startActivityForResult(intent, PIC_CROP);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.errorFindingCropper, Toast.LENGTH_SHORT).show();
                }
            }
        }else if(requestCode==REQUESTCODE_GALLERY_KITKAT&&resultCode==Activity.RESULT_OK) {
            if (data != null){
                storagePicFileURI = data.getData();

                // Only the read and write grant bits are kept from the returned intent. setFlags
                // then replaces all flags on the crop intent, passing those grants on so the
                // cropper can open the document URI.
                final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(storagePicFileURI, "image/*");
                intent.putExtra("crop", "true");
                intent.setFlags(takeFlags);
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("outputX", outputResolution);
                intent.putExtra("outputY", outputResolution);
                intent.putExtra("scale", true);
                // return-data is false, so the cropped image arrives only through the file at
                // getTempUri.
                intent.putExtra("return-data", false);
                intent.putExtra("noFaceDetection", false);
                if (getTempUri() != null) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
                }
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                startActivityForResult(intent, PIC_CROP);
            }
        }else if(requestCode==PIC_CROP&&resultCode==Activity.RESULT_OK) {
            if (data != null){

                if(Utils.hasHoneycomb() ){
                    File temp = getTempFile();
                    taskProcessImageFile = new TaskProcessImageFile();
                    if (Utils.hasHoneycomb()) {
                        taskProcessImageFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, temp);
                    } else {
                        taskProcessImageFile.execute(temp);
                    }
                } else {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Bitmap photo = extras.getParcelable("data");

                        // The dialog shown here is dismissed by TaskProcessImageBitmap's
                        // onPostExecute.
                        setProgressBar(getString(R.string.progressProcessingImage));
                        taskProcessImageBitmap = new TaskProcessImageBitmap();
                        if (Utils.hasHoneycomb()) {
                            taskProcessImageBitmap.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, photo);
                        } else {
                            taskProcessImageBitmap.execute(photo);
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Any exception becomes a null result; when storage is unmounted getTempFile returns null and
     * Uri.fromFile(null) throws, so this yields null.
     */
    private Uri getTempUri() {
        Uri uri = null;
        try {
            uri = Uri.fromFile(getTempFile());
        } catch (Exception e) {}

        return uri;
    }

    /**
     * Always the same path, mivoroProfile.jpg on external storage, so the crop output, the preview
     * and the upload all refer to one file. Returns null when storage is not mounted.
     * createNewFile leaves an existing file as it is, and a failure to create is ignored.
     */
    private File getTempFile() {
        File f = null;
        if(isSDCARDMounted()){
            f = new File(Environment.getExternalStorageDirectory(), profilePicFileName);
            try {
                f.createNewFile();
            } catch (IOException e) {}
        }
        return f;
    }

    private boolean isSDCARDMounted(){
        // Only full read-write mounting counts: MEDIA_MOUNTED_READ_ONLY compares unequal and is
        // treated as unmounted.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Initializes the progress dialog box
     */
    public void setProgressBar(String text) {
        // A new dialog is created on every call, and the field then refers only to it, so
        // stopProgressBar dismisses just the most recent one.
        progressDialog = new ProgressDialog(getActivity());

        progressDialog.setCanceledOnTouchOutside(false);
        // Tapping outside cannot cancel it, but the back key still can, since the dialog stays
        // cancelable; the listener then dismisses it if it is still showing.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        });
        progressDialog.setMessage(text);
        progressDialog.show();
    }

    /**
     * Stops the progress dialog from showing
     */
    public void stopProgressBar() {
        // Any exception is swallowed, for example a dialog whose window is no longer attached.
        try {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }
        catch (Exception e) {}
    }

    /**
     * Decodes the cropped file off the main thread and remembers it so onPostExecute can display
     * that same file. A file that does not decode as an image yields null and leaves the current
     * picture unchanged.
     */
    class TaskProcessImageFile extends AsyncTask <File, Void, Bitmap> {

        private File file;

        @Override
        protected Bitmap doInBackground(File... param) {
            try {
                if (param[0] != null) {
                    file = param[0];
                    // The stream is closed right after decoding, and a failure to close is
                    // ignored; a missing file is caught below and yields null.
                    FileInputStream in = new FileInputStream(file);
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    try {
                        in.close();
                    } catch (IOException e) {}
                    return bitmap;
                } else return null;
            } catch (FileNotFoundException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            stopProgressBar();

            // Hides the prompt label and loads the file into the circle view. skipMemoryCache
            // matters because the path never changes, so a cached copy would show the previous
            // picture; the user_default image appears if loading fails.
            if (result != null) {
                userProfilePic = result;

                txtProfilePic.setVisibility(View.GONE);

                Picasso.with(getActivity())
                        .load(file)
                        .error(R.drawable.user_default)
                        .skipMemoryCache()
                        .transform(new CircleTransformation())
                        .into(imgPicCircle);
            }
        }
    }

    /**
     * Writes the inline crop bitmap to a file off the main thread, then displays that file; the
     * bitmap becomes userProfilePic only when saving returned a file.
     */
    class TaskProcessImageBitmap extends AsyncTask <Bitmap, Void, File> {

        private Bitmap bitmap;

        @Override
        protected File doInBackground(Bitmap... param) {
            if (param[0] != null) {
                bitmap = param[0];
                return Utils.saveBitmap(param[0], "mivoroProfilePic");
            } else return null;
        }

        @Override
        protected void onPostExecute(File result) {
            super.onPostExecute(result);

            stopProgressBar();

            // A null file means the save failed: the dialog is still dismissed, but no picture is
            // set or shown.
            if (result != null) {
                userProfilePic = bitmap;

                txtProfilePic.setVisibility(View.GONE);

                Picasso.with(getActivity())
                        .load(result)
                        .skipMemoryCache()
                        .transform(new CircleTransformation())
                        .into(imgPicCircle);

            }
        }
    }

    /**
     * Creates the account off the main thread; param holds email, password and username in that
     * order.
     */
    class TaskRegisterViaEmail extends AsyncTask <String, Void, User> {

        @Override
        protected User doInBackground(String... param) {

            // The push ID may be null and is passed through as is.
            String urbanAirshipID = null;
            if (PushManager.shared().getAPID() != null) {
                urbanAirshipID = PushManager.shared().getAPID();
            }
            // With a picture on Honeycomb and later, the crop output file decoded earlier is
            // uploaded; older versions save the bitmap again under "mivoroProfilePic". An
            // UnsupportedEncodingException falls through to the plain call, so the account is
            // still created without a picture.
            if (userProfilePic != null) {
                try {

                    File file;
                    if (Utils.hasHoneycomb()) {
                        file = getTempFile();
                    } else {
                        file = Utils.saveBitmap(userProfilePic, "mivoroProfilePic");
                    }

                    // The "domain" preference defaults to 1 when it was never stored.
                    return MivoroAPI.createViaEmailAndPic(
                                    mSharedPreferences.getInt("domain", 1),
                                    param[0],
                                    param[1],
                                    param[2],
                                    file,
                                    urbanAirshipID);

                } catch (UnsupportedEncodingException e) {}
            }
            return MivoroAPI.createViaEmail(
                    mSharedPreferences.getInt("domain", 1),
                    param[0],
                    param[1],
                    param[2],
                    urbanAirshipID);
        }

        @Override
        protected void onPostExecute(User result) {
            super.onPostExecute(result);

            stopProgressBar();

            // The isAdded guard matters because after detach the callback is null and getString
            // and getActivity are unusable. The progress dialog is dismissed even when the rest is
            // skipped.
            if (isAdded()) {

                // Called for both outcomes, with a result that may be null.
                callbackMixPanel.OnRegistrationMixPanel_SignUp(result, "Email");

                // On success the token, username and numeric user ID, parsed from its string form,
                // are stored, plus the photo URL when present. commit writes synchronously before
                // onRegistered hands control back to the activity.
                if (result != null && result.success) {
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putString("user_token", result.user_token);
                    editor.putString("username", result.username);
                    editor.putLong("user_id", Long.parseLong(result.user_id));
                    if (result.photo_url != null) {
                        editor.putString("pic_url", result.photo_url);
                    }
                    editor.commit();

                    activity.onRegistered();
                } else {

                    // The last error with a numeric code in [1000, 2000) wins. For codes "1002"
                    // then "1005", the 1005 description is shown; for "2001" alone, the general
                    // error string is used. A non-numeric code throws NumberFormatException.
                    String errorMsg = "";

                    if (result != null && result.errors != null) {
                        for (com.mivoro.api.models.Error error : result.errors) {
                            if (Integer.parseInt(error.error_code) >= 1000
                                    && Integer.parseInt(error.error_code) < 2000) {
                                errorMsg = error.error_description;
                            }
                        }
                    }
                    if (errorMsg.length() == 0) {
                        errorMsg = getString(R.string.errorGeneral);
                    }

                    // OK cancels the dialog; it can also be dismissed with the back key because it
                    // is cancelable.
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity());
                    errorDialog.setTitle(R.string.alertTitleSignUp);
                    errorDialog.setMessage(errorMsg);
                    errorDialog.setCancelable(true);
                    errorDialog.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert = errorDialog.create();
                    alert.show();
                }
            }
        }
    }
}
