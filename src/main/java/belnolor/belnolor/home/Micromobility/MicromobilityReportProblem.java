/*
 * Lets the user report a problem with a micromobility vehicle or dock. The user picks a problem
 * type from a tree that is fetched one level at a time, names the bike, adds optional comments and
 * can attach photos from the camera or the gallery. Tapping the problem row clears inner and asks
 * the web-service singleton for the top level. Each level then arrives in onGetType, which adds it
 * to inner and shows it in the bottom sheet. clickChoose either asks for the next level or, at a
 * leaf, saves the chosen path into finalType. The send button works only once both typeChosen and
 * bikeFilled are true. onCreate reads the "reportProblem" extra and uses it without a null check
 * when it prefills the bike field, so the Activity must be started with that extra.
 */
package belnolor.belnolor.home.Micromobility;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.FormItem;
import belnolor.belnolor.compoundViews.FormItem_TextArea;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.home.Micromobility.adapters.ReportProblemAdapter;
import belnolor.belnolor.home.Micromobility.bottomSheets.ReportProblemBottomSheet;
import belnolor.belnolor.home.Micromobility.dtos.ReportProblemTypes_DTO;
import belnolor.belnolor.home.Micromobility.dtos.ReportProblem_DTO;
import belnolor.belnolor.utils.ContentUriProvider;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.MyDividerItemDecoration;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

public class MicromobilityReportProblem extends PickActivity implements ReportProblemBottomSheet.ReportProblemListener, Micromobility_Info_WS.MicromobilityListenerProblem {
    private SolidButton addBtn;
    private LinearLayout addImagesLayout;
    private RelativeLayout imageLayout;
    private LinearLayout loadingLayout;
    private ConstraintLayout problemButtonLayout;
    private TextView problemTV;
    private TextView problemChosenTV;
    
    /**
     * Holds the photo slots. changeView writes a picked or captured image into the slot at
     * getCurrentPosition(), which is the slot whose tap opened editPicture.
     */
    ReportProblemAdapter adapter;
    RecyclerView photosRV;

    /**
     * Set by createImageFile and by the gallery handler, and read in onActivityResult when the
     * camera returns. The camera intent returns no path of its own, so the path has to be kept
     * here.
     */
    private String mCurrentPhotoPath = "";

    private String userChoosenTask;

    private String commentsText = "";
    private String bikeText = "";
    /**
     * These two flags together enable the send button, and each is checked wherever the other one
     * changes.
     */
    private boolean typeChosen = false;
    private boolean bikeFilled = false;

    private static int ACTION_SELECT_IMAGE = 12421;
    public static final int REQUEST_TAKE_PHOTO = 198;

    private EditText identifyBikeET;
    private FormItem identifyBikeLayout;
    private EditText commentsET;
    private FormItem_TextArea commentsLayout;

    private Micromobility_Info_WS micromobility_ws;

    private ReportProblem_DTO reportProblem;
    /**
     * Holds one list of types per level of the tree fetched so far, with the index as the depth.
     * inner.size() - 1 is therefore the level currently shown in the sheet.
     */
    private ArrayList<ArrayList<ReportProblemTypes_DTO>> inner = new ArrayList<ArrayList<ReportProblemTypes_DTO>>();
    /**
     * type records the chosen typeId for each level while the user browses, up to five levels.
     * finalType is a copy taken only when a leaf is chosen, so browsing again does not change what
     * gets sent until a new leaf is picked.
     */
    private String[] type = new String[5];
    private String[] finalType = new String[5];

    private FrameLayout bottomSheetContainer;
    private BottomSheetBehavior behavior;

    private ReportProblemBottomSheet bottomSheetFrag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.micromobility_report_problem);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        View rootView = findViewById(R.id.root_frame);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootView);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_dark_eva);
            toolbar.setNavigationOnClickListener(v -> onBackPressed());
        }

        Arrays.fill(this.type, null);

        // Registering as the problem listener sends onGetType, onProblemSuccess and the error
        // callbacks to this Activity.
        this.micromobility_ws = Micromobility_Info_WS.getInstance(this);
        this.micromobility_ws.setListenerProblem(this);

        if (getIntent().hasExtra("reportProblem")) {
            this.reportProblem = getIntent().getParcelableExtra("reportProblem");
        }

        problemButtonLayout = findViewById(R.id.problemButtonLayout);
        addImagesLayout = findViewById(R.id.addImagesLayout);
        loadingLayout = findViewById(R.id.loadingLayout);

        imageLayout = addImagesLayout.findViewById(R.id.imageLayout);

        identifyBikeLayout = findViewById(R.id.identifyBikeLayout);
        identifyBikeET = identifyBikeLayout.setLabel(R.string.identify_bike, -1, -1, R.string.adress_example, -1);
        identifyBikeLayout.setAsterisk();
        identifyBikeLayout.setMaxLength(50);

        commentsLayout = findViewById(R.id.commentsLayout);
        commentsET = commentsLayout.setLabel(R.string.comments, -1, -1, -1, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        commentsLayout.setMaxLength(100);

        addBtn = findViewById(R.id.addBtn);
        addBtn.setButton(R.string.send, SolidButton.TextSize.MEDIUM);
        // Stays disabled until a leaf type is chosen and the bike text is non-empty.
        addBtn.setEnable(false);

        problemTV = findViewById(R.id.problemTV);
        problemChosenTV = findViewById(R.id.problemChosenTV);

        bottomSheetFrag = (ReportProblemBottomSheet) getSupportFragmentManager().findFragmentById(R.id.bottomSheetFrag);

        bottomSheetContainer = findViewById(R.id.bottomSheetContainer);
        behavior = BottomSheetBehavior.from(bottomSheetContainer);
        behavior.setHideable(true);
        // Starts hidden. onGetType expands the sheet once a level of types has loaded.
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        behavior = BottomSheetBehavior.from(bottomSheetContainer);

        // Clearing inner first makes the response count as level 0. The null parent asks for
        // top-level types, while clickChoose passes a typeId to get subtypes. A partner id that is
        // not numeric makes parseInt throw.
        problemButtonLayout.setOnClickListener(v -> {
            inner.clear();
            micromobility_ws.getReportProblemsTypes(Integer.parseInt(reportProblem.getPartnerId()), null);
        });

        identifyBikeET.addTextChangedListener(bikeTextWatcher);
        commentsET.addTextChangedListener(commentsTextWatcher);

        photosRV = findViewById(R.id.rcview);
        photosRV.setHasFixedSize(false);
        photosRV.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        MyDividerItemDecoration mDividerItemDecoration = new MyDividerItemDecoration(this, LinearLayoutManager.HORIZONTAL);
        mDividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.horizontal_white_line));
        photosRV.addItemDecoration(mDividerItemDecoration);

        // Creates the adapter on first use and shows the first photo slot.
        addView();

        // Prefills the bike field as "vehicle, location, <dock label> dock". For example, vehicle
        // "V12", location "Main St" and dock "3" give "V12, Main St, <dock> 3". The location gets
        // a leading comma only when a vehicle id exists, but the dock part always starts with ",
        // ". The text watcher fires here too, so a non-empty prefill already sets bikeFilled.
        identifyBikeET.setText(
                (reportProblem.getVehicleId().isEmpty() ? "" : reportProblem.getVehicleId()) +
                        (reportProblem.getLocationId().isEmpty() ? "" : ((reportProblem.getVehicleId().isEmpty() ? "" : ", ") + reportProblem.getLocationName())) +
                        (reportProblem.getDockId().isEmpty() ? "" : (", " + getString(R.string.dock) + " " + reportProblem.getDockId()))
        );

        // Sends the deepest chosen type. For example, finalType {"A","B",null,null,null} sends
        // "B". The comments text goes in commentsText and the bike text in bikeText.
        addBtn.setOnClickListener(view -> {
            String typeFinal = "";
            for (String s : finalType) {
                if (s != null) {
                    typeFinal = s;
                }
            }
            // The result arrives later through onProblemSuccess, onGenericError or onBackEndError.
            if (reportProblem != null) {
                micromobility_ws.micromobilityReportProblem(reportProblem.getDockId(), reportProblem.getVehicleId(), reportProblem.getLocationId(), reportProblem.getPartnerId(), commentsText, bikeText, typeFinal);
            }
        });
    }

    public void onAddNewClicked(View view){
        view.setVisibility(View.GONE);
    }

    @Override
    public void clickChoose(int position, ArrayList<ReportProblemTypes_DTO> items) {
        behavior.setHideable(true);
        if (items.get(position).getHasSubTypes()) {
            this.type[inner.size() - 1] = items.get(position).getTypeId();
            micromobility_ws.getReportProblemsTypes(Integer.parseInt(reportProblem.getPartnerId()), items.get(position).getTypeId());
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else {
            this.type[inner.size() - 1] = items.get(position).getTypeId();
            // Clears every level below the leaf, so a shorter path chosen after a longer one
            // leaves no stale ids behind. For example, a leaf at depth 1 (inner.size() 2) nulls
            // type[2] to type[4].
            Arrays.fill(this.type, inner.size(), 5, null);
            finalType = type.clone();

            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            loadingLayout.setVisibility(View.INVISIBLE);

            int level = 0;
            String chosenLabel = "";

            // Walks the chosen path level by level, stopping at the first unset level. chosenLabel
            // ends up as the leaf's label.
            for (ArrayList<ReportProblemTypes_DTO> levelTypes :inner) {
                if(type[level] == null) {
                    break;
                }
                for (ReportProblemTypes_DTO problemType : levelTypes) {
                    if (Objects.equals(problemType.getTypeId(), type[level])) {
                        // With a path of two or more levels, the top-level label replaces the
                        // header and the required-field asterisk is removed. With a single level,
                        // the header is reset to the generic "problem" text with the asterisk, and
                        // the leaf label appears only in problemChosenTV.
                        if(level == 0 && inner.size() > 1) {
                            problemTV.setText(problemType.getLabel());
                            problemTV.setCompoundDrawables(null, null, null, null);
                        }
                        if(level == 0 && inner.size() == 1){
                            problemTV.setText(R.string.problem);
                            Drawable d = ContextCompat.getDrawable(this, R.drawable.ic_asterisk);
                            problemTV.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
                        }
                        chosenLabel = problemType.getLabel();
                    }
                }
                level = level + 1;
            }

            problemChosenTV.setText(chosenLabel);

            typeChosen = true;
            // Mirrors the bike watcher: the button turns on only when the bike field already has
            // text.
            if (bikeFilled){
                addBtn.setEnable(true);
            }

        }
    }

    /**
     * Creates the adapter only once, so repeated calls just restart the view. Tapping any slot
     * opens the photo source dialog.
     */
    public void addView() {
        if (adapter == null) {
            adapter = new ReportProblemAdapter(this, i -> editPicture());
            photosRV.setAdapter(adapter);
        }
        adapter.startView();
    }

    public void editPicture() {
        // Matches the chosen item's text against string resources to decide the action. Camera or
        // gallery opens only when Utils.checkPermission returns true. Either way, userChoosenTask
        // records which action was asked for.
        final CharSequence[] items = getResources().getStringArray(R.array.photo_array);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
        builder.setTitle(getString(R.string.photo_title));
        builder.setItems(items, (dialog, item) -> {
            boolean result = Utils.checkPermission(MicromobilityReportProblem.this);
            if (items[item].equals(getString(R.string.take_photo))) {
                userChoosenTask = "Take Photo";
                if (result)
                    dispatchTakePictureIntent();

            } else if (items[item].equals(getString(R.string.choose_library))) {
                userChoosenTask = "Choose from Library";
                if (result)
                    galleryIntent();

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
        // The chosen image comes back in onActivityResult under ACTION_SELECT_IMAGE.
        startActivityForResult(Intent.createChooser(intent, "Select File"), ACTION_SELECT_IMAGE);
    }

    private void dispatchTakePictureIntent() {
        // The camera app writes the full image into the file URI passed as EXTRA_OUTPUT. If no
        // camera app resolves the intent, or the file cannot be created, nothing is launched and
        // nothing is shown.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = ContentUriProvider.getUriForFile(this, "com.ceiia.ayrcascais.fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }


    /**
     * Builds a file named like JPEG_<yyyyMMdd_HHmmss>_<random digits>.jpg in the app's external
     * pictures folder. createTempFile adds the random part, so two calls in the same second still
     * get different files. The method also sets mCurrentPhotoPath as a side effect.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Keep the file path for later use
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_TAKE_PHOTO) {
                String filePath = mCurrentPhotoPath;
                this.adapter.changeView(this.adapter.getCurrentPosition(), filePath);
            } else if (requestCode == ACTION_SELECT_IMAGE) {
                onSelectFromGalleryResult(data);
            }
        }
    }


    /**
     * Uses the real file path when one can be resolved from the returned URI. Otherwise the bitmap
     * is written as a quality-100 JPEG into a new temp file, which is also inserted into the media
     * store. On an IOException the error is only logged and the slot is not updated.
     */
    private void onSelectFromGalleryResult(Intent data) {

        Bitmap bitmap = null;
        if (data != null) {
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());
                String filePath = Utils.getRealPathFromUri(this, data.getData());
                if (filePath != null) {
                    mCurrentPhotoPath = filePath;

                } else {
                    File file = createImageFile();
                    Integer counter = 0;
                    // Get the file output stream
                    FileOutputStream stream = new FileOutputStream(file, false);

                    // Transform bitmap into jpeg and write into file
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                    // Close the stream
                    stream.flush();
                    stream.close();

                    // Add the image to the media store
                    MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());
                    mCurrentPhotoPath = file.getAbsolutePath();
                }
                this.adapter.changeView(this.adapter.getCurrentPosition(), mCurrentPhotoPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Empty text always disables the button. Non-empty text enables it only if a leaf type is
     * already chosen. bikeText is updated on every change, so it always holds the sent value.
     */
    private final TextWatcher bikeTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(s.length() > 0){
                bikeFilled = true;
                if (typeChosen) {
                    addBtn.setEnable(true);
                }
            } else {
                bikeFilled = false;
                addBtn.setEnable(false);
            }

            bikeText = s.toString();
        }

        public void afterTextChanged(Editable s) { }
    };

    /**
     * Comments are optional, so this watcher only stores the text and never affects the send
     * button.
     */
    private final TextWatcher commentsTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            commentsText = s.toString();
        }

        public void afterTextChanged(Editable s) { }
    };

    @Override
    public void onGenericError() {
        DialogUtils.showDefaultErrorDialog(this, getLayoutInflater());
    }

    @Override
    public void onBackEndError() {
        DialogUtils.showDefaultErrorDialog(this, getLayoutInflater());
    }

    @Override
    public void onClick() {
    }

    @Override
    public void onProblemSuccess() {
        showGeneralToast(getApplicationContext(), getString(R.string.thank_you_feedback_msg), "success", -1);
        onBackPressed();
    }
    
    @Override
    public void onBackPressed() {
        if(behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            behavior.setHideable(true);
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            loadingLayout.setVisibility(View.GONE);
            loadingLayout.setClickable(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onGetType(ArrayList<ReportProblemTypes_DTO> items) {
        inner.add(items);
        bottomSheetFrag.setLayout(items);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        loadingLayout.setVisibility(View.VISIBLE);
        loadingLayout.setClickable(true);
    }
}
