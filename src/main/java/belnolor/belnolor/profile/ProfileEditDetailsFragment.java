/*
 * Runs the profile edit screen: name, phone and email fields, a gender spinner, a birth date
 * picker and a profile photo chooser. When the view is built it loads the signed-in user through
 * Firebase_DAL.getUser and fills the form; until that snapshot arrives the shared user field is
 * null, and the listeners that write to it check for that. Gender and birth date changes are
 * written into user as soon as they are made, while the text fields are copied only when Save is
 * tapped. The photo path comes from a camera capture or a gallery pick through onActivityResult,
 * and Save uploads that photo before updating the user record. The host activity must implement
 * AccountListener, which receives the save, failure and no-connection outcomes.
 */
package belnolor.belnolor.profile;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.FormItem;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.listeners.AccountListener;
import belnolor.belnolor.profile.dtos.User;
import belnolor.belnolor.utils.ContentUriProvider;
import belnolor.belnolor.utils.Utils;

public class ProfileEditDetailsFragment extends Fragment {

    //region YOU WONT BELIEVE
    public static String INTENT_ORIGIN = "origin";
    /**
     * Argument keys read from getArguments() in onCreateView: INTENT_ORIGIN as an int and
     * HASPHOTO_EXTRA as a boolean.
     */
    public static String HASPHOTO_EXTRA = "hasPhoto";
    public static int ORIGIN_SIGN = 1;
    public static int ORIGIN_EDIT = 2;
    /**
     * Request code for the gallery chooser, matched in onActivityResult; it must differ from
     * REQUEST_TAKE_PHOTO so the two results can be told apart.
     */
    private static int ACTION_SELECT_IMAGE = 12421;

    //endregion YOU WONT BELIEVE

    //region PROPERTIES


    private FrameLayout profileImageLayout;
    private Toolbar toolbar;
    private ImageView profileImageView;
    private TextView profileImageTV;
    private ConstraintLayout genderLayout;
    private ImageView spinnerArrowIV;
    private ConstraintLayout birthLayout;
    private TextView birthTV;
    private FirebaseAnalytics firebaseAnalytics;

    private FormItem containerName;
    private FormItem containerPhone;
    private FormItem containerEmail;
    private TextInputLayout nameTV;
    private TextInputLayout emailTV;
    private EditText nameET;
    private EditText phoneET;
    private EditText emailET;
    private MenuItem saveMenuItem;
    private ImageView deleteNameIV;
    private ImageView deletePhoneIV;
    private ImageView deleteEmailIV;
    private Spinner genderSpinner;
    private ImageView backProfile;
    /**
     * Copies of the field text, taken only when Save is tapped.
     */
    private String nome = "";
    private String phone = "";
    private String email = "";
    private String userChoosenTask;
    /**
     * Stays true until the spinner's first onItemSelected callback, which only restores the
     * displayed label; every later callback writes the chosen position into user as its gender.
     */
    private boolean selectionControl = true;
    /**
     * Null until the getUser snapshot has been converted, so every write to it is guarded.
     */
    private User user;
    /**
     * Assigned in onAttach and used to report save results and connection problems to the host
     * activity.
     */
    private AccountListener mCallback;
    /**
     * An empty string means no new photo, so Save skips the upload; createImageFile and the
     * gallery result overwrite it.
     */
    private String mCurrentPhotoPath = "";
    /**
     * Holds the previous photo path during a camera capture so that a cancelled capture can put it
     * back.
     */
    private String mPhotoPathBeforeCapture = "";

    public static final int REQUEST_CAM_WRITE_PERM = 105;

    /**
     * Request code for the camera intent, matched in onActivityResult.
     */
    public static final int REQUEST_TAKE_PHOTO = 198;

    //endregion PROPERTIES

    //region LIFCYCLE
    public ProfileEditDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Lets the layout extend under the status bar while keeping its insets stable.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_edit_profile_details, container, false);

        //region Toolbar
        toolbar = (Toolbar) view.findViewById(R.id.toolbar_edit);
        // Back navigation pops this fragment at once instead of finishing the activity.
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_left_arrow_white));
        toolbar.setNavigationOnClickListener(v -> {
            getFragmentManager().popBackStackImmediate();
        });
        toolbar.inflateMenu(R.menu.save_menu);

        //endregion
        //region Name

        containerName = (FormItem) view.findViewById(R.id.containerName);
        // setLabel returns the EditText inside the container; only the name field passes the
        // required-field hint, and -1 leaves each other option unset.
        nameET = containerName.setLabel(R.string.name, R.string.required_field, -1, -1, -1);
        deleteNameIV = containerName.getRightIcon();
        //endregion Name

        //region Phone
        containerPhone = (FormItem) view.findViewById(R.id.containerPhone);
        phoneET = containerPhone.setLabel(R.string.phone, -1, -1, -1, -1);
        deletePhoneIV = containerPhone.getRightIcon();

        //endregion Phone
        //region Email
        containerEmail = (FormItem) view.findViewById(R.id.containerEmail);
        emailET = containerEmail.setLabel(R.string.email, -1, -1, -1, -1);
        deleteEmailIV = containerEmail.getRightIcon();
        //endregion Email

        firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        // Save works through nested checks: the user must be loaded and the name, phone and email
        // must each be non-empty, in that order; if any check fails nothing is saved and no
        // message is shown.
        toolbar.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.action_save:
                    nome = nameET.getText().toString();

                    if (user != null && !nome.equals("")) {
                        // Splits on single spaces: "Ana Maria Silva" gives first name "Ana" and
                        // last name "Silva", while the single word "Ana" gives "Ana" for both.
                        String[] nomes = nameET.getText().toString().split(" ");
                        user.setName(nameET.getText().toString());
                        user.setFirstName(nomes[0]);
                        user.setLastName(nomes[nomes.length - 1]);

                        phone = phoneET.getText().toString();

                        if (nome != null && !phone.equals("")) {
                            user.setMobile(phoneET.getText().toString());
                            Bundle bundle= new Bundle();
                            bundle.putString("what","phone");
                            // Logs a "profile_edited" event tagged "phone" on every save that gets
                            // past the phone check, whether or not the phone number changed.
                            firebaseAnalytics.logEvent("profile_edited",bundle);

                            email = emailET.getText().toString();

                            if (nome != null && phone != null && !email.equals("")) {
                                user.setEmail(emailET.getText().toString());

                                // A non-empty path means a new photo was taken or picked; it is
                                // uploaded before the record is updated so the stored picture URL
                                // matches the upload.
                                if (!mCurrentPhotoPath.equals("")) {
                                    // The upload runs only over Wi-Fi; without Wi-Fi the dialog is
                                    // shown and none of the edits are saved, text fields included.
                                    if (mCallback.isWifiConnected()) {
                                        // The upload targets the bucket built from the
                                        // google_storage_bucket string; on success the result's
                                        // string form becomes the picture URL, the record is
                                        // updated, and the host is told a photo was set.
                                        Firebase_DAL.getInstance().uploadPhoto(user.getId(), Uri.fromFile(new File(mCurrentPhotoPath)), task -> {
                                            if (task.isSuccessful()) {
                                                user.setPictureURL(task.getResult().toString());
                                                Firebase_DAL.getInstance().updateUser(user.getId(), user);
                                                mCallback.onSaveProfileClick(!mCurrentPhotoPath.equals(""));
                                            } else {
                                                // A failed upload leaves the record unchanged and
                                                // hands control to onAccountClick.
                                                mCallback.onAccountClick();
                                            }
                                        }, "gs://" + getString(R.string.google_storage_bucket));
                                    } else {
                                        mCallback.showNoConnectionDialog();
                                    }
                                } else {
                                    // With no new photo the record is updated directly and the
                                    // host is told no photo changed.
                                    Firebase_DAL.getInstance().updateUser(user.getId(), user);
                                    mCallback.onSaveProfileClick(false);
                                }
                            }
                        }
                    }
                    // The save item returns false and every other item returns true.
                    break;
                default:
                    return true;
            }

            return false;
        });

        // getArguments() must not be null, because both reads dereference it directly.
        int bundleOrigin = getArguments().getInt(INTENT_ORIGIN);
        boolean hasPhoto = getArguments().getBoolean(HASPHOTO_EXTRA);

        profileImageLayout = view.findViewById(R.id.profileImageLayout);
        profileImageLayout.setOnClickListener(v -> {
           // When camera permission is missing, this click only asks the activity for camera and
           // storage permission with request code 0 and does not open the photo dialog, so the
           // user has to tap again.
           if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            } else {
                editPicture();
            }
        });

        profileImageView = (ImageView) view.findViewById(R.id.profileImage);
        // Runs after the view is laid out, when profileImageTV has been assigned below; a stored
        // non-empty image file replaces the placeholder letter.
        profileImageView.post(() -> {
            File file = Utils.getProfileImageFile(getContext());
            if (file != null && file.exists() && file.length() > 0) {
                Utils.setProfilePicture(getContext(), profileImageView, file.getAbsolutePath(), true);

                profileImageTV.setVisibility(View.GONE);
            }
        });
        profileImageTV = view.findViewById(R.id.profileImageTV);

        genderLayout = view.findViewById(R.id.genderLayout);
        genderSpinner = view.findViewById(R.id.genderSpinner);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.gender_array, R.layout.item_spinner);
        // Apply the adapter to the spinner
        genderSpinner.setAdapter(adapter);
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Uses the selected item view's text1 label to show the stored gender, so the
                // label can differ from the spinner position during the first callback.
                TextView selectedText = (TextView) view.findViewById(R.id.text1);
                String[] SpinnerText = getResources().getStringArray(R.array.gender_array);

                if (selectionControl) {
                    Log.d("USER", "VIVO");
                    if(user!=null){
                        Log.d("PALAVRA","VAZIA");
                        // Gender -1 means unset and leaves the label alone; values 0 to 2 index
                        // gender_array directly.
                        if(user.getGender() != -1){
                            Log.d("EXISTE","GENERO");
                            if(user.getGender() == 0){
                                selectedText.setText(SpinnerText[0]);
                                Log.d("GENERO","0");
                            } else if (user.getGender() == 1){
                                selectedText.setText(SpinnerText[1]);
                                Log.d("GENERO","1");
                            } else if (user.getGender() == 2){
                                selectedText.setText(SpinnerText[2]);
                                Log.d("GENERO","2");
                            }
                        }
                    } else {
                        // With no user loaded yet, the current item's text is set but drawn in the
                        // transparent color, which keeps the field looking empty.
                        selectedText.setText(SpinnerText[genderSpinner.getSelectedItemPosition()]);
                        selectedText.setTextColor(getResources().getColor(R.color.transparentColor));
                    }
                    selectionControl = false;
                } else {
                    if(user!=null){
                        // The spinner position is stored as the gender code, matching the 0 to 2
                        // indexes used above.
                        user.setGender(position);
                        Log.d("USER", String.valueOf(position));
                    }
                }
                // The analytics event fires on every callback, including the first one that only
                // restores the label.
                Bundle bundle= new Bundle();
                bundle.putString("what","gender");
                firebaseAnalytics.logEvent("profile_edited",bundle);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spinnerArrowIV = view.findViewById(R.id.spinnerArrowIV);

        birthLayout = view.findViewById(R.id.birthLayout);
        birthLayout.setOnClickListener(v -> {
            // The picker opens on the date currently shown; an empty label keeps new Date(0), the
            // epoch, as the start.
            Calendar c = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
            Date dateDateFormat = new Date(0);
            try {
                if(!birthTV.getText().equals(""))
                    dateDateFormat = dateFormat.parse(birthTV.getText().toString());
                // This log is skipped when parsing throws, because the catch jumps past it and the
                // picker opens at the epoch.
                Bundle bundle= new Bundle();
                bundle.putString("what","birthdate");
                firebaseAnalytics.logEvent("profile_edited",bundle);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            c.setTime(dateDateFormat);

            DatePickerDialog dpd = new DatePickerDialog(getContext(),
                    (view1, year, monthOfYear, dayOfMonth) -> {
                        // The chosen day overwrites only the date fields of c, so the stored
                        // milliseconds keep the time of day left from the parsed or epoch date.
                        c.set(year, monthOfYear, dayOfMonth);
                        birthTV.setText(dateFormat.format(c.getTime()));
                        if (user != null) user.setBirthDateInMs(c.getTimeInMillis());
                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            dpd.show();
            // The limits are applied after show(): no future dates, and nothing before 1 January
            // of the year 120 years before today.
            dpd.getDatePicker().setMaxDate(System.currentTimeMillis());
            Calendar cYear = Calendar.getInstance(TimeZone.getDefault());
            cYear.set(Calendar.YEAR, cYear.get(Calendar.YEAR) - 120);
            cYear.set(Calendar.DAY_OF_YEAR, 1);
            dpd.getDatePicker().setMinDate(cYear.getTimeInMillis());
        });
        // Assigned after the click listener above, which is fine because the listener reads it
        // only on a later click.
        birthTV = view.findViewById(R.id.birthTv);

        // Fills the form from the stored user. Any exception here shows the no-connection dialog
        // instead.
        Firebase_DAL.getInstance().getUser(FirebaseAuth.getInstance().getCurrentUser().getUid(), snapshot -> {
                    try {
                        user = snapshot.toObject(User.class);
                        // The document id is not part of the converted object, so it is copied
                        // from the snapshot; updateUser and uploadPhoto later use it as the key.
                        user.setId(snapshot.getId());

                        nameET.setText(user.getName());

                        // The first character of the name is shown as the placeholder until a
                        // picture is set; an empty or null name leaves it empty.
                        char[] chars = nameET.getText().toString().toCharArray();
                        profileImageTV.setText(chars.length > 0 ? String.valueOf(chars[0]) : "");

                        // A missing mobile number becomes an empty field instead of null.
                        phoneET.setText(user.getMobile() != null ? user.getMobile() : "");

                        emailET.setText(user.getEmail());

                        // Moves the spinner to the stored gender.
                        genderSpinner.setSelection(user.getGender());

                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
                        // The birth label stays empty when getBirthDate() is -1 or the stored
                        // milliseconds equal the current time; otherwise it is formatted the same
                        // way the picker parses it.
                        birthTV.setText(user.getBirthDate() == -1 || user.getBirthDateInMs() == new Date().getTime() ? "" : dateFormat.format(new Date(user.getBirthDateInMs())));
                    } catch (Exception e){
                        // Any failure here, including a null conversion result, is reported as a
                        // connection problem.
                        mCallback.showNoConnectionDialog();
                        Log.d("ProfileEditDetails", e.getMessage());
                    }
                }, e -> {
                    // Failure callback of getUser, reported the same way as a conversion error.
                    mCallback.showNoConnectionDialog();
                }
        );

        //region USERNAME DELETE
        nameET.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching a field shows only its own clear icon; returning false lets the
                // EditText still handle the touch for focus and cursor placement.
                deleteNameIV.setVisibility(View.VISIBLE);
                deletePhoneIV.setVisibility(View.GONE);
                deleteEmailIV.setVisibility(View.GONE);
                return false;
            }
        });

        nameET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (nameET != null) {
                    // On every change the hint is made transparent and the clear icon's click
                    // listener is set again to empty this field.
                    nameET.setHintTextColor(getResources().getColor(R.color.transparentColor));
                    deleteNameIV.setOnClickListener(view -> {
                        nameET.setText("");
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        //region PHONE DELETE
        phoneET.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Same pattern as the name field: only the phone clear icon is shown, and the
                // touch is not consumed.
                deleteNameIV.setVisibility(View.GONE);
                deletePhoneIV.setVisibility(View.VISIBLE);
                deleteEmailIV.setVisibility(View.GONE);
                return false;
            }
        });

        phoneET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (phoneET != null) {
                    // On every change the hint is made transparent and the clear icon is bound to
                    // empty the phone field.
                    phoneET.setHintTextColor(getResources().getColor(R.color.transparentColor));
                    deletePhoneIV.setOnClickListener(view -> {
                        phoneET.setText("");
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        //endregion PHONE DELETE

        //region EMAIL DELETE
        emailET.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the email clear icon is shown, and the touch still reaches the field.
                deleteNameIV.setVisibility(View.GONE);
                deletePhoneIV.setVisibility(View.GONE);
                deleteEmailIV.setVisibility(View.VISIBLE);
                return false;
            }
        });

        emailET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (emailET != null) {
                    // On every change the hint is made transparent and the clear icon is bound to
                    // empty the email field.
                    emailET.setHintTextColor(getResources().getColor(R.color.transparentColor));
                    deleteEmailIV.setOnClickListener(view -> {
                        emailET.setText("");
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        //endregion EMAIL DELETE

        View.OnFocusChangeListener focusChangeListener = (v, hasFocus) -> {
            // All three fields share this listener, so the keyboard hides only when focus leaves
            // all of them, not when it moves from one field to another.
            if (!nameET.hasFocus() && !phoneET.hasFocus() && !emailET.hasFocus()) {
                Utils.hideKeyboard(v, getContext());
            }
        };

        nameET.setOnFocusChangeListener(focusChangeListener);
        phoneET.setOnFocusChangeListener(focusChangeListener);
        emailET.setOnFocusChangeListener(focusChangeListener);

        return view;
    }


    /**
     * Shows the photo_array options and matches the tapped text against string resources; when
     * Utils.checkPermission returns false the choice is recorded but no intent is started.
     */
    public void editPicture() {
        final CharSequence[] items = getResources().getStringArray(R.array.photo_array);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.MyCustomMaterialTheme));
        builder.setTitle(getString(R.string.photo_title));
        builder.setItems(items, (dialog, item) -> {
            boolean result = Utils.checkPermission(getContext());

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

    /**
     * Asks any app that can supply an image through ACTION_GET_CONTENT; the result comes back to
     * onActivityResult under ACTION_SELECT_IMAGE.
     */
    private void galleryIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(Intent.createChooser(intent, "Select File"), ACTION_SELECT_IMAGE);
    }

    /**
     * Creates a uniquely named JPEG in the app's external Pictures directory, with a prefix built
     * from the current time to the second; createTempFile adds a random part so two calls in the
     * same second do not collide.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Setting the path here, before any result arrives, is why the camera flow saves the
        // previous path first.
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    private void dispatchTakePictureIntent() {
        // Nothing happens when no activity can handle the capture intent or when the file cannot
        // be created.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            // Must run before createImageFile, which overwrites mCurrentPhotoPath.
            mPhotoPathBeforeCapture = mCurrentPhotoPath;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The file is shared through a content URI from the provider so the camera app can
                // write the full-size photo straight into it.
                Uri photoURI = ContentUriProvider.getUriForFile(getContext(),
                        "com.ceiia.ayrcascais.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement AccountListener fails here, when the fragment is
            // attached, and not later at first use.
            mCallback = (AccountListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement AccountListener");
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed capture drops its temp file and restores the earlier path; other
        // cancelled results are ignored. The two request codes tell a camera capture apart from a
        // gallery pick.
        if (resultCode == Activity.RESULT_OK) {
            // The camera has already written into the file at mCurrentPhotoPath, so that path is
            // just displayed.
            if (requestCode == REQUEST_TAKE_PHOTO)
                Utils.setProfilePicture(getContext(), profileImageView, mCurrentPhotoPath, true);
            else if (requestCode == ACTION_SELECT_IMAGE) {
                onSelectFromGalleryResult(data);
            }
        } else if (requestCode == REQUEST_TAKE_PHOTO) {
            // Deleting the empty temp file and restoring the saved path leaves Save with the photo
            // chosen before this capture, or with no photo if there was none.
            new File(mCurrentPhotoPath).delete();
            mCurrentPhotoPath = mPhotoPathBeforeCapture;
        }
    }

    /**
     * Loads the picked image, then prefers the path of its underlying file; when none can be
     * found, the bitmap is saved as a JPEG at quality 100 into a new temp file, which becomes the
     * upload source.
     */
    private void onSelectFromGalleryResult(Intent data) {
        if (data != null) {
            try {
                Bitmap bm = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), data.getData());
                mCurrentPhotoPath = Utils.getRealPathFromUri(getContext(), data.getData());

                if (mCurrentPhotoPath == null) {
                    File file = createImageFile();
                    int size = Integer.valueOf(0);
                    FileOutputStream stream = new FileOutputStream(file, false);
                    bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    stream.flush();
                    stream.close();
                    // Also adds a copy of that file to the MediaStore image collection.
                    MediaStore.Images.Media.insertImage(getContext().getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());

                    mCurrentPhotoPath = file.getAbsolutePath();
                }
            } catch (IOException e) {
                // After an IOException, mCurrentPhotoPath keeps whatever value was last assigned
                // above.
                e.printStackTrace();
            }
        }

        // Runs even when data is null, and then shows the current path again.
        Utils.setProfilePicture(getContext(), profileImageView, mCurrentPhotoPath, true);
    }

    private void updateUser(){

    }

    //endregion LIFCYCLE
}
