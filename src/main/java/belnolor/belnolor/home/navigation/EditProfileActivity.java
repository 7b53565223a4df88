/*
 * Lets a signed-in user edit their profile: name, phone, email, gender, birth date and picture.
 * onCreate wires up the form views, then loads the user record through Firebase_DAL and fills the
 * fields. Gender and birth date edits go straight into the shared user object, while name, phone
 * and email are copied into it only when the save menu item is pressed. A new picture, from the
 * camera or the gallery, is tracked through mCurrentPhotoPath. Saving with such a path uploads the
 * picture first and writes the user only after the upload succeeds; saving without one writes the
 * user at once. A connectivity receiver, registered between onResume and onPause, keeps
 * isConnected current, and isConnected decides whether an upload is attempted.
 */
package belnolor.belnolor.home.navigation;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.FormItem;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.profile.dtos.User;
import belnolor.belnolor.utils.ContentUriProvider;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

/**
 * Profile edit screen built on PickActivity. The user field is null until the Firebase load
 * callback fills it, so every handler that touches it checks for null first or runs only after the
 * load.
 */
public class EditProfileActivity extends PickActivity {

    private static final String TAG = "EditProfileActivity";

    private Toolbar toolbar;
    private MenuItem saveMenuItem;
    private Spinner genderSpinner;
    private FormItem containerName, containerPhone, containerEmail;
    private EditText nameET, phoneET, emailET;
    private TextInputLayout nameTV, phoneTV, emailTV;
    /**
     * The three delete icons are taken from the FormItem containers. The touch listeners keep at
     * most one of them visible at a time, matching the field being touched.
     */
    private ImageView profileImageView, backProfile, saveProfile, deleteNameIV, deletePhoneIV, deleteEmailIV, spinnerArrowIV;
    private FrameLayout profileImageLayout;
    private TextView profileImageTV, spinnerTarget;
    private TextView birthTV;
    private ConstraintLayout genderLayout, birthLayout;
    private NestedScrollView scrollView;
    private User user;
    /**
     * These fields are filled from the inputs during editing and saving; the user object, not
     * these strings, is what gets written.
     */
    private String nome = "", phone = "", email = "";
    private String userChoosenTask;
    /**
     * Empty means no new picture was picked. Any non-empty value makes the save action upload that
     * file before updating the user.
     */
    private String mCurrentPhotoPath = "";
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Never read or written by the code in this activity.
     */
    private boolean selectionControl = true;

    public static String INTENT_ORIGIN = "origin";
    public static String HASPHOTO_EXTRA = "hasPhoto";

    public static int ORIGIN_SIGN = 1;
    public static int ORIGIN_EDIT = 2;

    /**
     * The two request codes tell onActivityResult whether a camera capture or a gallery pick has
     * returned.
     */
    public static final int REQUEST_TAKE_PHOTO = 198;
    public static final int REQUEST_CAM_WRITE_PERM = 105;
    private static int ACTION_SELECT_IMAGE = 12421;
    /**
     * Set to true by a failed save because of an empty name. No code in this activity resets it,
     * so it stays true for the life of the activity and keeps the name error and delete icon logic
     * active.
     */
    private boolean errorNameLayout = false;
    /**
     * Starts as true, so an upload is attempted until checkConnection has seen both networks down.
     */
    private boolean isConnected = true;

    /**
     * Receives the connectivity broadcasts registered in onResume. Each broadcast re-runs
     * checkConnection, which refreshes isConnected.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("Trigger", "getNetworkInfo");
            checkConnection();
        }
    };
    private boolean isConnectionReceiverRegistered = false;

    /**
     * Checks if there is internet connection
     */
    private void checkConnection() {
        // Any exception here is printed and swallowed, including one from a null NetworkInfo, and
        // isConnected then keeps its previous value.
        try {
            final ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            final android.net.NetworkInfo wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            final android.net.NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            //if neither wifi nor mobile is connected, then there is no internet connection
            if ((wifi.getState() != NetworkInfo.State.CONNECTED) && mobile.getState() != NetworkInfo.State.CONNECTED) {
                isConnected = false;
                // While offline, this re-posts itself every 5 seconds until a network reports
                // CONNECTED. The retry chain runs on a Handler, separate from the broadcast
                // receiver, so it does not stop in onPause.
                new Handler().postDelayed(this::checkConnection, 5000);
            } else {
                // The message is printed only on a change from offline to online, not on every
                // check that finds a connection.
                if (!isConnected) {
                    isConnected = true;
                    System.out.println("CONNECTED TO WIFI");
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_edit_profile_details);

        final View rootLayout = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootLayout);

        toolbar = findViewById(R.id.toolbar_edit);
        setSupportActionBar(toolbar);

        containerName = findViewById(R.id.containerName);
        // setLabel returns the container's EditText. The -1 arguments leave those options unset,
        // and the last argument carries the input type, which is phone for the phone field.
        nameET = containerName.setLabel(R.string.name, R.string.required_field, -1, -1, -1);
        deleteNameIV= containerName.getRightIcon();

        containerPhone = findViewById(R.id.containerPhone);
        phoneET = containerPhone.setLabel(R.string.phone, -1, -1, -1, InputType.TYPE_CLASS_PHONE);
        deletePhoneIV= containerPhone.getRightIcon();

        containerEmail = findViewById(R.id.containerEmail);
        emailET = containerEmail.setLabel(R.string.email, -1, -1, -1, -1);
        deleteEmailIV= containerEmail.getRightIcon();


        scrollView = findViewById(R.id.scrollView);
        toolbar =findViewById(R.id.toolbar_edit);
        backProfile = findViewById(R.id.backProfile);
        // Focus is cleared before finishing, and the slide animation matches the other exits from
        // this screen.
        backProfile.setOnClickListener(v -> {
            nameET.clearFocus();
            phoneET.clearFocus();
            emailET.clearFocus();
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            });

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Stays 0 when the intent has no extras. Otherwise it takes the ORIGIN_SIGN or ORIGIN_EDIT
        // value passed by the caller.
        int origin = 0;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            origin = extras.getInt(INTENT_ORIGIN);
             extras.getBoolean(HASPHOTO_EXTRA);
        }

        profileImageLayout = findViewById(R.id.profileImageLayout);
        profileImageLayout.setOnClickListener(click -> {
            // Without camera permission, this tap only requests the camera and storage permissions
            // (request code 0) and does not open the picture dialog. The dialog opens on a tap
            // made once the permission is granted.
            if(ContextCompat.checkSelfPermission(EditProfileActivity.this, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(EditProfileActivity.this,
                        new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        0);
            } else{
                editPicture();
            }
        });

        profileImageView = findViewById(R.id.profileImage);
        // Use post() so the image view is laid out before the image is set.
        profileImageView.post(() -> {
            // profileImageTV is assigned on a later line of onCreate, but post() defers this
            // runnable until after onCreate returns, so it is set by then. The stored picture
            // replaces the initial letter only when the file exists and is non-empty.
            final File checkIfHasProfilePicture = Utils.getProfileImageFile(EditProfileActivity.this);
            if(checkIfHasProfilePicture != null && checkIfHasProfilePicture.exists() && checkIfHasProfilePicture.length() > 0) {
                Utils.setProfilePicture(EditProfileActivity.this, profileImageView, checkIfHasProfilePicture.getAbsolutePath(), true);
                profileImageTV.setVisibility(View.GONE);
            }
        });
        profileImageTV = findViewById(R.id.profileImageTV);

        genderLayout = findViewById(R.id.genderLayout);
        genderSpinner = (Spinner) findViewById(R.id.genderSpinner);
        // Spinner positions follow the order of R.array.gender_array, and that same index is
        // stored through user.setGender.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.gender_array, R.layout.item_spinner);
        genderSpinner.setAdapter(adapter);

        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The gender is recorded only once user has loaded. The analytics event is logged
                // whenever a row view exists, whether or not user has loaded, including selections
                // made by setSelection in the load callback.
                if (view != null) {
                    TextView tv = (TextView) view.findViewById(R.id.text1);
                    if (user != null) {
                        tv.setTextColor(getResources().getColor(R.color.basic_600));
                        user.setGender(position);
                        Log.d("USER", String.valueOf(position));
                    }
                    Bundle editProfile = new Bundle();
                    editProfile.putString("what", "gender");
                    firebaseAnalytics.logEvent("profile_edited", editProfile);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinnerArrowIV = findViewById(R.id.spinnerArrowIV);

        birthLayout = findViewById(R.id.birthLayout);
        birthLayout.setOnClickListener(click -> {
            // Does nothing until the profile has loaded, because the date callback writes into
            // user.
            if(user != null) {
                final Calendar calendar = Calendar.getInstance();
                final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
                // With no date shown, the picker opens at the epoch in the device's time zone. A
                // ParseException leaves this default in place, and it also skips the analytics
                // event because the log call sits in the same try block.
                Date dateConverted = new Date(0);

                try {
                    // birthTV.getText() is a CharSequence, and this compares it against a String
                    // with equals.
                    if (!birthTV.getText().equals("")) {
                        dateConverted = dateFormat.parse(birthTV.getText().toString());
                    }
                    Bundle editProfile = new Bundle();
                    editProfile.putString("what", "birthdate");
                    firebaseAnalytics.logEvent("profile_edited", editProfile);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                calendar.setTime(dateConverted);

                // Months are 0-based here, as in Calendar. The chosen date is shown in the same
                // "dd MMM yyyy" format that is parsed above, and its millisecond value is stored
                // on user.
                DatePickerDialog datePickerDialog = new DatePickerDialog(this, (view, year1, month1, dayOfMonth) -> {
                    calendar.set(year1, month1, dayOfMonth);
                    birthTV.setText(dateFormat.format(calendar.getTime()));
                    user.setBirthDateInMs(calendar.getTimeInMillis());
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();

                // The allowed range ends now and starts on the first day of the year 120 years
                // back. For example, in year Y the earliest choice is January 1 of Y − 120.
                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                final Calendar dateMin = Calendar.getInstance(TimeZone.getDefault());
                dateMin.set(Calendar.YEAR, dateMin.get(Calendar.YEAR) - 120);
                dateMin.set(Calendar.DAY_OF_YEAR, 1);
                datePickerDialog.getDatePicker().setMinDate(dateMin.getTimeInMillis());
            }
        });

        // Assigned after the click listener above is created. This is fine because the listener
        // reads birthTV only when a click happens.
        birthTV = findViewById(R.id.birthTv);

        // The lambda below needs an effectively final copy of origin.
        final int finalOrigin = origin;
        // Requires a signed-in user, because getCurrentUser() is dereferenced directly. Both a
        // load failure and any exception while filling the form show the no-connection dialog.
        Firebase_DAL.getInstance().getUser(FirebaseAuth.getInstance().getCurrentUser().getUid(), snapshot -> {
                try {
                    // If toObject returns null, setId throws. user is then left null, the dialog
                    // is shown, and the save action later refuses to proceed.
                    user = snapshot.toObject(User.class);
                    user.setId(snapshot.getId());
                    nameET.setText(user.getName());
                    // This shows the first letter of the name as a placeholder until a picture
                    // replaces it. An empty or null name leaves it empty.
                    profileImageTV.setText(String.valueOf(nameET.getText().length() > 0 ? nameET.getText().charAt(0) : ""));
                    phoneET.setText(user.getMobile() != null ? user.getMobile() : "");
                    emailET.setText(user.getEmail());
                    // This triggers the spinner's onItemSelected, which now sees a non-null user
                    // and writes the same gender back.
                    genderSpinner.setSelection(user.getGender());

                    final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
                    // The date is shown only when getBirthDate() is not -1 and the stored
                    // milliseconds differ from the current instant. Otherwise the field is left
                    // empty.
                    birthTV.setText(user.getBirthDate() != -1 && user.getBirthDateInMs() != new Date().getTime() ? dateFormat.format(new Date(user.getBirthDateInMs())) : "");
                } catch (Exception e) {
                    showNoConnectionDialog();
                    Log.d("ProfileEditDetails", e.getMessage());
                }
            },
            e -> showNoConnectionDialog());

        //permitir apagar o nome
         nameET.setOnTouchListener((v, event) -> {
             // Returning false lets the EditText still handle the touch for focus and cursor
             // placement. The listener only switches which delete icon is visible.
             deleteNameIV.setVisibility(View.VISIBLE);
             deletePhoneIV.setVisibility(View.GONE);
             deleteEmailIV.setVisibility(View.GONE);
            return false;
         });
        nameET.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // After a failed save, typing in the name brings back the delete icon that the
                // save hid.
                if (errorNameLayout) {
                    deleteNameIV.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        deleteNameIV.setOnClickListener(v -> {
                nameET.setText("");
        });

        //permitir apagar o numero de telemovel
        phoneET.setOnTouchListener((v, event) -> {
            // After a failed save, moving to another field keeps the name error visible while the
            // name is still empty. Otherwise the error is hidden.
            if (errorNameLayout && nameET.getText().toString().isEmpty()) {
                containerName.setVisibilityError(true);
            } else {
                containerName.setVisibilityError(false);
            }
            deleteNameIV.setVisibility(View.GONE);
            deletePhoneIV.setVisibility(View.VISIBLE);
            deleteEmailIV.setVisibility(View.GONE);
            return false;
        });

        phoneET.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // On each text change, this hides the hint and binds the delete icon to clear the
                // phone field. The binding is repeated on every change, so the icon does nothing
                // until the first edit.
                if (phoneET != null) {
                    phoneET.setHintTextColor(getResources().getColor(R.color.transparentColor));
                    deletePhoneIV.setOnClickListener(v -> {
                        phoneET.setText("");
                    });
                }
                if (errorNameLayout) {
                    deleteNameIV.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mirrors the phone text into the phone field after every change. Saving reads
                // phoneET directly, not this copy.
                phone = phoneET.getText().toString();
            }
        });
        //permitir apagar o email
        emailET.setOnTouchListener((v, event) -> {
            // Same name-error handling as the phone field's touch listener, with the email delete
            // icon shown instead.
            if (errorNameLayout && nameET.getText().toString().isEmpty()) {
                containerName.setVisibilityError(true);
            } else {
                containerName.setVisibilityError(false);
            }
            deleteNameIV.setVisibility(View.GONE);
            deletePhoneIV.setVisibility(View.GONE);
            deleteEmailIV.setVisibility(View.VISIBLE);
            return false;
        });

        emailET.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // As with the phone, the email delete icon gets its clear action only after the
                // first text change.
                if (emailET != null) {
                    emailET.setHintTextColor(getResources().getColor(R.color.transparentColor));
                    deleteEmailIV.setOnClickListener(v -> {
                        emailET.setText("");
                    });
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The keyboard is hidden only when none of the three fields has focus. Moving focus from
        // name to phone keeps it open.
        View.OnFocusChangeListener eListener = (v, hasFocus) -> {
            if (!nameET.hasFocus() && !phoneET.hasFocus() && !emailET.hasFocus()) {
                Utils.hideKeyboard(v, this);
            }
        };

        nameET.setOnFocusChangeListener(eListener);
        phoneET.setOnFocusChangeListener(eListener);
        emailET.setOnFocusChangeListener(eListener);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag keeps the receiver from being registered twice and pairs every register with
        // exactly one unregister in onPause. As a result, broadcasts arrive only while the
        // activity is in the foreground.
        if (!isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = true;
            final IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // The false argument is passed through to Utils.compatRegisterReceiver.
            Utils.compatRegisterReceiver(this, receiver, filter, false);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag first lets the next onResume register the receiver again.
        if (isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = false;
            unregisterReceiver(receiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Initialize the menu to use the custom views
     * @param menu The options menu
     * @return true so the menu is displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return true;
    }

    /**
     * Handle the selection of the menu items
     * @param item The selected menu item
     * @return Whether the selection was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;
            case R.id.action_save:
                // A name that is empty or only whitespace, such as "   ", fails: it shows the
                // error, hides the name delete icon and keyboard, sets errorNameLayout, and
                // returns false without saving.
                nome = nameET.getText().toString();
                if (nome.equals("") || nome.trim().length() == 0) {
                    containerName.setVisibilityError(true);
                    deleteNameIV.setVisibility(View.GONE);
                    errorNameLayout = true;
                    nameET.clearFocus();
                    Utils.hideKeyboard(containerName, this);
                    return false;
                } else if (user == null) {
                    // The profile has not loaded, so there is no record to update.
                    showNoConnectionDialog();
                    return false;
                } else {
                    // The first and last space-separated words become the first and last name.
                    // "Ana Maria Silva" gives "Ana" and "Silva", and a single word like "Ana" is
                    // used for both.
                    String[] firstAndLastName = nameET.getText().toString().split(" ");
                    user.setName(nameET.getText().toString());
                    user.setFirstName(firstAndLastName[0]);
                    user.setLastName(firstAndLastName[firstAndLastName.length - 1]);
                    // An empty phone is stored as a single space rather than an empty string. The
                    // email below is handled the same way.
                    if (phoneET.getText().toString().equals("")) {
                        user.setMobile(" ");
                    } else {
                        user.setMobile(phoneET.getText().toString());
                    }

                    Bundle editProfile = new Bundle();
                    // This event is logged on every successful save, whether or not the phone
                    // changed.
                    editProfile.putString("what", "phone");
                    firebaseAnalytics.logEvent("profile_edited", editProfile);

                    email = emailET.getText().toString();
                    if (emailET.getText().toString().equals("")) {
                        user.setEmail(" ");
                    } else {
                        user.setEmail(emailET.getText().toString());
                    }

                    // With a new picture, the user record is written only inside the upload
                    // callback, after the returned download value is stored as pictureURL. A
                    // failed upload leaves the activity open without writing anything. When
                    // offline, only the dialog is shown.
                    if (!mCurrentPhotoPath.equals("")) {
                        if (isConnected) {
                            Firebase_DAL.getInstance().uploadPhoto(user.getId(),
                                    Uri.fromFile(new File(mCurrentPhotoPath)),
                                    task -> {
                                        if (task.isSuccessful()) {
                                            user.setPictureURL(task.getResult().toString());
                                            Firebase_DAL.getInstance().updateUser(user.getId(), user);
                                            Intent returnIntent = new Intent();
                                            // This branch runs only with a non-empty path, so
                                            // imageChanged is true here.
                                            returnIntent.putExtra("imageChanged", !mCurrentPhotoPath.equals(""));
                                            setResult(Activity.RESULT_OK, returnIntent);
                                            finish();
                                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                                        }
                                    }
                                    , "gs://" + getString(R.string.google_storage_bucket));
                        } else {
                            showNoConnectionDialog();
                        }
                    } else {
                        // Without a new picture, the user is written at once and the activity
                        // returns RESULT_OK with imageChanged set to false.
                        Firebase_DAL.getInstance().updateUser(user.getId(), user);
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("imageChanged", false);
                        setResult(Activity.RESULT_OK, returnIntent);
                        nameET.clearFocus();
                        phoneET.clearFocus();
                        emailET.clearFocus();
                        finish();
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    }

                    // Returned as soon as a save starts, before an asynchronous upload has
                    // finished.
                    return true;
                }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the same slide-out animation as the toolbar and save exits.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * functions for taking pictures or choosing from library
     */
    public void editPicture() {

        final CharSequence[] items = getResources().getStringArray(R.array.photo_array);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
        builder.setTitle(getString(R.string.photo_title));
        builder.setItems(items, (dialog, item) -> {
            // The chosen row is matched by comparing its text against string resources, so the
            // entries in R.array.photo_array must equal the take_photo, choose_library and cancel
            // strings. When Utils.checkPermission returns false, the choice is only recorded and
            // nothing is launched.
            boolean result = Utils.checkPermission(EditProfileActivity.this);

            if (items[item].equals(getString(R.string.take_photo))) {
                userChoosenTask = "Take Photo";
                if (result) {
                    dispatchTakePictureIntent();
                }
            } else if (items[item].equals(getString(R.string.choose_library))) {
                userChoosenTask = "Choose from Library";
                if (result) {
                    galleryIntent();
                }
            } else if (items[item].equals(getString(R.string.cancel))) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void galleryIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The result comes back in onActivityResult under ACTION_SELECT_IMAGE.
        startActivityForResult(Intent.createChooser(intent, "Select File"), ACTION_SELECT_IMAGE);
    }

    /**
     * Create tmp file to store the photo taken.
     *
     * @return An File Object pointing to the created path.
     * @throws IOException if the file cannot be created.
     */
    private File createImageFile() throws IOException {
        // createTempFile appends a unique suffix to the prefix, giving a name like
        // JPEG_<yyyyMMdd_HHmmss>_<suffix>.jpg in the app's own pictures directory.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        File image = File.createTempFile(imageFileName,
                ".jpg",
                storageDir
        );

        // Setting the path here, as a side effect, is what later makes the save action upload this
        // file.
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Use an intent to start a camera activity to take the picture.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Nothing happens if no camera app can handle the intent, or if the file cannot be
        // created, since the IOException is swallowed and photoFile stays null.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
            }
            if (photoFile != null) {
                // The camera writes the full image into this file through a content URI from
                // ContentUriProvider, not into the returned intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                     ContentUriProvider.getUriForFile(this,
                        "com.ceiia.ayrcascais.fileprovider",
                        photoFile));
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Canceled or failed results are ignored. A camera result shows the file created in
        // createImageFile, and a gallery result is resolved first.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_TAKE_PHOTO) {
                Utils.setProfilePicture(this, profileImageView, mCurrentPhotoPath, true);
            } else if (requestCode == ACTION_SELECT_IMAGE) {
                onSelectFromGalleryResult(data);
            }
        }

    }

    private void onSelectFromGalleryResult(Intent data) {
        if (data != null) {
            try {

                // The bitmap is decoded before the path lookup, so it is ready when the URI has no
                // file path.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());
                mCurrentPhotoPath = Utils.getRealPathFromUri(this, data.getData());
                // When the URI has no file path, the bitmap is written as a JPEG at quality 100
                // into a new temp file, which is also inserted into the device's image gallery and
                // used as the path.
                if ( mCurrentPhotoPath == null) {
                    Integer counter = 0;
                    File file = createImageFile();
                    OutputStream outStream = new FileOutputStream(file, false);

                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                    outStream.flush();
                    outStream.close();

                    MediaStore.Images.Media.insertImage(getContentResolver(),
                            file.getAbsolutePath(), file.getName(), file.getName());
                    mCurrentPhotoPath = file.getAbsolutePath();
                }

            } catch (IOException e) {
                // An IOException is printed. mCurrentPhotoPath then keeps whatever value it had
                // reached, and that is what gets displayed below.
                e.printStackTrace();
            }

        }

        // Runs even when data is null, showing the current path, which may be empty if no picture
        // was picked before.
        Utils.setProfilePicture(this, profileImageView, mCurrentPhotoPath, true);
    }

    /**
     * Overrides the base showNoConnectionDialog function
     */
    @Override
    public void showNoConnectionDialog() {

        try {
            // The dialog is not cancelable, so it closes only through its OK button, which just
            // dismisses it.
            final AlertDialog.Builder error_alert = new AlertDialog.Builder(new ContextThemeWrapper(EditProfileActivity.this, R.style.MyCustomMaterialTheme));
            error_alert.setCancelable(false);
            error_alert.setTitle(getString(R.string.no_wifi_title));
            error_alert.setMessage(getString(R.string.no_wifi));

            error_alert.setPositiveButton(R.string.ok, (dialog2, id2) -> {
            });
            error_alert.create().show();
        } catch (Exception e) {
            // Failures to build or show the dialog are logged rather than thrown.
            Log.d("EditProfileActivity", "Exception on " + e.getMessage());
        }

    }
}
