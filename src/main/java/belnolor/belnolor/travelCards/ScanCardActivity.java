package belnolor.belnolor.travelCards;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.GhostButton;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.travelCards.controllers.AuthListener;
import belnolor.belnolor.travelCards.controllers.DidSetCardLoadListener;
import belnolor.belnolor.travelCards.controllers.DidSetCardLoadUndoListener;
import belnolor.belnolor.travelCards.controllers.LoadCardListener;
import belnolor.belnolor.travelCards.controllers.ReadCardListener;
import belnolor.belnolor.travelCards.controllers.RestoreCardLoadListener;
import belnolor.belnolor.travelCards.controllers.SaveListener;
import belnolor.belnolor.travelCards.controllers.UnloadCardListener;
import belnolor.belnolor.travelCards.controllers.Utils;
import belnolor.belnolor.travelCards.controllers.WorkingModes_ENUM;
import belnolor.belnolor.travelCards.dal.Webservices_DAL;
import belnolor.belnolor.travelCards.dal.dto.APDU_DTO;
import belnolor.belnolor.travelCards.dal.dto.LoadCardAnswer_DTO;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.travelCards.dal.dto.ProdSettings_DTO;
import belnolor.belnolor.travelCards.dal.dto.ReadCardAnswer_DTO;
import belnolor.belnolor.travelCards.dal.dto.SetCardLoadAnswer_DTO;
import belnolor.belnolor.travelCards.dal.dto.StartReadAnswer_DTO;
import belnolor.belnolor.travelCards.dal.dto.UnloadCardAnswer_DTO;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;

/**
 * Reads, loads and unloads a travel card over NFC. The card is an ISO-DEP (ISO 14443-4) card: the
 * app selects the ticketing application (GlobalVars.AID) and then only relays APDUs between the
 * card service (Webservices_DAL) and the card. Each answer of the service carries the command
 * APDUs (C-APDU) for the card and a progress; the card's responses (R-APDU) are sent back in the
 * next call, until the service reports progress 100.
 *
 * <p>The "mode" extra (a WorkingModes_ENUM name) chooses the exchange:
 * READ_CARD / READ_TO_CANCEL / READ_TO_CHANGE read the card (startCardRead, readCard);
 * LOAD_CARD / LOAD_UPGRADE write a bought product (setCardLoad, loadCard);
 * RESTORE / RESTORE_UPGRADE write an earlier load again (loadCard with the load's id);
 * UNLOAD_CARD removes a load (undoLoadCard) and then reads the card again (READ_AFTER_UNLOAD);
 * UNLOAD_UPGRADE removes the old load, reads the card (READ_AFTER_UPGRADE_UNLOAD) and then loads the
 * new product (LOAD_UPGRADE), all while the card stays on the phone.</p>
 *
 * <p>Results: a read shown to the user (showScanCompleted, the default) goes through
 * ScanCompletedActivity and returns RESULT_OK with "cardSerialNumber" and "cardData" once the user
 * accepts it. Other reads save the card and return "cardData", "cardSerialNumber" and
 * "savedOnServer". Loads and unloads return "cardLoadID", "productID", "prodSettings",
 * "pickTransactionId" and "savedOnServer". A failure the user gives up on returns RESULT_CANCELED,
 * with "productID" and "prodSettings" for loads.</p>
 */
public class ScanCardActivity extends PickActivity implements NfcAdapter.ReaderCallback, ReadCardListener,
        LoadCardListener, RestoreCardLoadListener, UnloadCardListener {

    /**
     * Intent action of a scan made to join a company mobility plan. It is passed on to
     * ScanCompletedActivity, which then words its texts for the plan.
     */
    public static final String SCAN_CARD_FOR_MOBILITY_ACTION = "scanMobilityAction";

    private static final int SCAN_COMPLETED_CODE = 100;
    /** ISO-DEP timeout for one APDU exchange, in ms. */
    private static final int ISO_DEP_TIMEOUT = 5000;

    // Launch extras
    private WorkingModes_ENUM startMode;
    private String cardName;
    private int scannablePassId;
    private boolean showScanCompleted;
    private String expectedSerialNumber;
    private String cardId;
    private String productId;
    private ProdSettings_DTO prodSettings;
    private String sessionId;
    private String correlationId;
    private String cardLoadId;
    private String pickTransactionId;
    private boolean isCascaisApp;

    // Exchange state
    private WorkingModes_ENUM mode;
    private IsoDep isoDep;
    private String cardSerialNumber;
    private String selectAnswer;
    private volatile boolean busy = false;
    private volatile boolean finished = false;
    private Pass_DTO scannedCard;

    private final ExecutorService cardExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Views
    private TextView titleTV;
    private TextView msgTV;
    private ProgressBar progressBar;
    private SolidButton tryAgainBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_scan_card);

        View rootLayout = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootLayout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_dark_eva);
            getSupportActionBar().setTitle("");
        }

        Intent intent = getIntent();
        startMode = WorkingModes_ENUM.valueOf(intent.getStringExtra("mode") != null ? intent.getStringExtra("mode") : WorkingModes_ENUM.READ_CARD.name());
        cardName = intent.getStringExtra("cardName");
        scannablePassId = intent.getIntExtra("scannablePassID", -1);
        showScanCompleted = intent.getBooleanExtra("showScanCompleted", true);
        expectedSerialNumber = intent.getStringExtra("cardSerialNumber");
        cardId = intent.getStringExtra("cardID");
        productId = intent.getStringExtra("productID");
        prodSettings = intent.getParcelableExtra("prodSettings");
        sessionId = intent.getStringExtra("sessionID");
        correlationId = intent.getStringExtra("correlationID");
        cardLoadId = intent.getStringExtra("cardLoadID");
        pickTransactionId = intent.getStringExtra("pickTransactionId");
        isCascaisApp = getString(R.string.isCascais).equalsIgnoreCase("true");

        titleTV = findViewById(R.id.titleTV);
        msgTV = findViewById(R.id.msgTV);
        progressBar = findViewById(R.id.progressBar);

        TextView moreInfoTV = findViewById(R.id.moreInfoTV);
        String infoUrl = intent.getStringExtra("infoUrl");
        if (infoUrl != null && !infoUrl.isEmpty()) {
            moreInfoTV.setVisibility(View.VISIBLE);
            moreInfoTV.setOnClickListener(v -> belnolor.belnolor.utils.Utils.openUrl(infoUrl, -1, this));
        } else {
            moreInfoTV.setVisibility(View.GONE);
        }

        tryAgainBtn = findViewById(R.id.tryAgainBtn);
        tryAgainBtn.setButton(R.string.try_again, SolidButton.TextSize.LARGE);
        tryAgainBtn.setOnClickListener(v -> showWaiting());

        GhostButton cancelBtn = findViewById(R.id.cancelBtn);
        cancelBtn.setLabel(R.string.cancel, SolidButton.TextSize.LARGE);
        cancelBtn.setOnClickListener(v -> cancel());

        NestedScrollView scrollView = findViewById(R.id.scrollView);
        View optionsLayout = findViewById(R.id.optionsLayout);
        addBottomOptionsLayoutListeners(scrollView, optionsLayout);

        showWaiting();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            startActivity(new Intent(this, NFCNotSupportedActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
            finish();
            return;
        }
        // Reader mode delivers the card straight to this screen and keeps other apps from
        // reacting to it while the exchange runs.
        nfcAdapter.enableReaderMode(this, this,
                NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            nfcAdapter.disableReaderMode(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeCard();
        cardExecutor.shutdown();
    }

    //region Screen states

    private void showWaiting() {
        mode = startMode;
        busy = false;
        titleTV.setText(cardName != null ? String.format(getString(R.string.scan_card_title), cardName) : getString(R.string.scan_card));
        msgTV.setText(R.string.scan_card_msg);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.GONE);
        tryAgainBtn.setVisibility(View.GONE);
    }

    private void showWorking(int progress) {
        titleTV.setText(isLoadMode() ? R.string.scan_card_loading : isUnloadMode() ? R.string.scan_card_unloading : R.string.scan_card_reading);
        msgTV.setText(R.string.scan_card_keep_msg);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(Math.max(0, Math.min(100, progress)));
        tryAgainBtn.setVisibility(View.GONE);
    }

    /**
     * Stops the exchange and offers to try again with a new tap of the card, from the start mode.
     */
    private void fail(String message) {
        if (finished) {
            return;
        }
        closeCard();
        titleTV.setText(R.string.scan_card_error_title);
        msgTV.setText(message != null && !message.isEmpty() ? message : getString(R.string.scan_card_error_msg));
        progressBar.setVisibility(View.GONE);
        tryAgainBtn.setVisibility(View.VISIBLE);
    }

    private void fail(int messageId) {
        fail(getString(messageId));
    }

    private boolean isLoadMode() {
        return mode == WorkingModes_ENUM.LOAD_CARD || mode == WorkingModes_ENUM.LOAD_UPGRADE
                || mode == WorkingModes_ENUM.RESTORE || mode == WorkingModes_ENUM.RESTORE_UPGRADE;
    }

    private boolean isUnloadMode() {
        return mode == WorkingModes_ENUM.UNLOAD_CARD || mode == WorkingModes_ENUM.UNLOAD_UPGRADE;
    }

    //endregion

    //region Card connection

    /**
     * Called by the NFC service on its own thread. Only the first card tapped while waiting is
     * taken; later taps are ignored until the exchange ends or fails.
     */
    @Override
    public void onTagDiscovered(Tag tag) {
        synchronized (this) {
            if (busy || finished) {
                return;
            }
            busy = true;
        }
        cardExecutor.execute(() -> {
            IsoDep card = IsoDep.get(tag);
            if (card == null) {
                mainHandler.post(() -> fail(R.string.scan_card_not_supported));
                return;
            }
            try {
                card.connect();
                card.setTimeout(ISO_DEP_TIMEOUT);
                byte[] answer = card.transceive(selectApduCommand());
                String serial = Utils.toHexString(tag.getId());
                String answerHex = Utils.toHexString(answer);
                isoDep = card;
                mainHandler.post(() -> onCardConnected(serial, answerHex));
            } catch (IOException e) {
                mainHandler.post(() -> fail(R.string.scan_card_lost));
            }
        });
    }

    /**
     * SELECT by name of the ticketing application: 00 A4 04 00, the AID length, the AID, Le 00.
     */
    private static byte[] selectApduCommand() {
        byte[] aid = GlobalVars.AID;
        byte[] command = new byte[aid.length + 6];
        command[0] = 0x00;
        command[1] = (byte) 0xA4;
        command[2] = 0x04;
        command[3] = 0x00;
        command[4] = (byte) aid.length;
        System.arraycopy(aid, 0, command, 5, aid.length);
        command[command.length - 1] = 0x00;
        return command;
    }

    private void onCardConnected(String serial, String answer) {
        if (finished) {
            return;
        }
        // The application must answer the selection with status word 9000.
        if (answer == null || !answer.toUpperCase(Locale.ROOT).endsWith("9000")) {
            fail(R.string.scan_card_not_supported);
            return;
        }
        // A card screen scans its own card only: another card tapped by mistake is refused.
        if (expectedSerialNumber != null && !expectedSerialNumber.isEmpty() && !expectedSerialNumber.equalsIgnoreCase(serial)) {
            fail(R.string.scan_card_wrong_card);
            return;
        }
        cardSerialNumber = serial;
        selectAnswer = answer;
        showWorking(0);

        Webservices_DAL.getInstance(this).authenticate(new AuthListener() {
            @Override
            public void authSucceeded() {
                startExchange();
            }

            @Override
            public void authDidFail(String message) {
                fail(R.string.scan_card_error_msg);
            }
        }, cardSerialNumber, scannablePassId, isCascaisApp);
    }

    /**
     * Starts the service side of the current mode. The card's answer to the selection is its first
     * output, so it opens every exchange.
     */
    private void startExchange() {
        if (finished) {
            return;
        }
        Webservices_DAL dal = Webservices_DAL.getInstance(this);
        switch (mode) {
            case LOAD_CARD:
            case LOAD_UPGRADE:
                dal.setCardLoad(sessionId, correlationId, productId, prodSettings, cardSerialNumber, pickTransactionId, isCascaisApp, this);
                break;
            case RESTORE:
            case RESTORE_UPGRADE:
                dal.restoreCardLoad(cardLoadId, cardSerialNumber, pickTransactionId, isCascaisApp, this);
                break;
            case UNLOAD_CARD:
            case UNLOAD_UPGRADE:
                dal.unloadCard(correlationId, null, cardLoadId, selectAnswer, cardSerialNumber, isCascaisApp, this);
                break;
            default:
                dal.startRead(this, cardSerialNumber, selectAnswer, false, isCascaisApp);
                break;
        }
    }

    private interface ApduResponsesListener {
        void onResponses(ArrayList<APDU_DTO> responses);
    }

    /**
     * Sends the service's commands to the card in order, off the main thread, and hands back the
     * card's responses with the same ids. A card taken away or a malformed command fails the scan.
     */
    private void exchange(List<APDU_DTO> commands, ApduResponsesListener listener) {
        final IsoDep card = isoDep;
        cardExecutor.execute(() -> {
            ArrayList<APDU_DTO> responses = new ArrayList<>();
            try {
                for (APDU_DTO command : commands) {
                    byte[] response = card.transceive(Utils.hexStringToByteArray(command.getValue()));
                    responses.add(new APDU_DTO(command.getId(), Utils.toHexString(response)));
                }
                mainHandler.post(() -> {
                    if (!finished) {
                        listener.onResponses(responses);
                    }
                });
            } catch (IOException | RuntimeException e) {
                mainHandler.post(() -> fail(R.string.scan_card_lost));
            }
        });
    }

    /**
     * The card's responses in the text form the load and unload calls take: one
     * {@code <R-APDU id="…">HEX</R-APDU>} element per response, in order.
     */
    private static String toFromApplet(List<APDU_DTO> responses) {
        StringBuilder sb = new StringBuilder();
        for (APDU_DTO response : responses) {
            sb.append("<R-APDU id=\"").append(response.getId()).append("\">")
                    .append(response.getValue()).append("</R-APDU>");
        }
        return sb.toString();
    }

    /**
     * The card service reports its errors with RESULT_ERROR_… codes, the same family
     * GetPriceError_ENUM reads; any other status lets the exchange go on.
     */
    private static boolean isError(String status) {
        return status != null && status.toUpperCase(Locale.ROOT).startsWith("RESULT_ERROR");
    }

    private void closeCard() {
        final IsoDep card = isoDep;
        isoDep = null;
        if (card != null && !cardExecutor.isShutdown()) {
            cardExecutor.execute(() -> {
                try {
                    card.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    //endregion

    //region Read

    @Override
    public void startRead(StartReadAnswer_DTO startReadAnswerDTO) {
        showWorking(startReadAnswerDTO.getProgress());
    }

    @Override
    public void startReadFail(String message) {
        fail(R.string.scan_card_error_msg);
    }

    @Override
    public void readCard(ReadCardAnswer_DTO answer) {
        if (finished) {
            return;
        }
        if (isError(answer.getStatus())) {
            fail(R.string.scan_card_error_msg);
            return;
        }
        showWorking(answer.getProgress());
        if (answer.getApdus() != null && !answer.getApdus().isEmpty()) {
            exchange(answer.getApdus(), responses -> Webservices_DAL.getInstance(this).readCard(
                    answer.getSessionID(), answer.getCorrelationID(), answer.getTransactionID(), responses,
                    cardSerialNumber, isCascaisApp, this));
        } else if (answer.getProgress() >= 100 && answer.getCardData() != null) {
            onReadComplete(answer);
        } else {
            fail(R.string.scan_card_error_msg);
        }
    }

    @Override
    public void readCardFail(String message) {
        fail(R.string.scan_card_error_msg);
    }

    private void onReadComplete(ReadCardAnswer_DTO answer) {
        Pass_DTO card = answer.getCardData();
        card.setSessionId(answer.getSessionID());
        card.setCorrelationId(answer.getCorrelationID());
        if (card.getSerialNumber() == null) {
            card.setSerialNumber(cardSerialNumber);
        }
        if (card.getScannablePassId() == -1) {
            card.setScannablePassId(scannablePassId);
        }
        if (card.getReadDate() == null) {
            card.setReadDate(new RouteDate_DTO(new java.util.Date(), TimeZone.getDefault().getID()));
        }

        if (mode == WorkingModes_ENUM.READ_AFTER_UPGRADE_UNLOAD) {
            // The new product is loaded in the session of this read, while the card stays on.
            sessionId = answer.getSessionID();
            correlationId = answer.getCorrelationID();
            mode = WorkingModes_ENUM.LOAD_UPGRADE;
            showWorking(0);
            startExchange();
            return;
        }

        closeCard();
        if (mode == WorkingModes_ENUM.READ_AFTER_UNLOAD || !showScanCompleted) {
            saveReadCard(card);
        } else {
            progressBar.setProgress(100);
            scannedCard = card;
            Intent intent = new Intent(this, ScanCompletedActivity.class);
            intent.putExtra(ScanCompletedActivity.CARD_DATA_EXTRA, card);
            intent.setAction(SCAN_CARD_FOR_MOBILITY_ACTION.equals(getIntent().getAction())
                    ? ScanCompletedActivity.SCAN_CARD_FOR_MOBILITY_ACTION : ScanCompletedActivity.SCAN_CARD_NORMAL_ACTION);
            startActivityForResult(intent, SCAN_COMPLETED_CODE);
        }
    }

    /**
     * Sends the card just read to the server, then returns it; savedOnServer tells the caller
     * whether the server has it.
     */
    private void saveReadCard(Pass_DTO card) {
        Webservices_DAL.getInstance(this).saveCard(card, this, new SaveListener() {
            @Override
            public void onSaveFailed() {
                finishWithCard(card, false);
            }

            @Override
            public void onSaveComplete() {
                finishWithCard(card, true);
            }
        });
    }

    private void finishWithCard(Pass_DTO card, boolean savedOnServer) {
        Intent data = new Intent();
        data.putExtra("cardData", card);
        data.putExtra("cardSerialNumber", card.getSerialNumber());
        data.putExtra("savedOnServer", savedOnServer);
        if (cardLoadId != null) {
            data.putExtra("cardLoadID", cardLoadId);
        }
        if (pickTransactionId != null) {
            data.putExtra("pickTransactionId", pickTransactionId);
        }
        finishWith(Activity.RESULT_OK, data);
    }

    //endregion

    //region Load and restore

    @Override
    public void setCardLoad(SetCardLoadAnswer_DTO answer) {
        if (finished) {
            return;
        }
        if (isError(answer.getStatus())) {
            fail(R.string.scan_card_load_error_msg);
            return;
        }
        sessionId = answer.getSessionID();
        correlationId = answer.getCorrelationID();
        cardLoadId = answer.getCardLoadID();
        Webservices_DAL.getInstance(this).loadCard(sessionId, correlationId, cardLoadId, pickTransactionId,
                selectAnswer, cardSerialNumber, isCascaisApp, this);
    }

    @Override
    public void setCardLoadFail(String message) {
        fail(R.string.scan_card_load_error_msg);
    }

    @Override
    public void loadCard(LoadCardAnswer_DTO answer) {
        if (finished) {
            return;
        }
        if (isError(answer.getStatus())) {
            fail(R.string.scan_card_load_error_msg);
            return;
        }
        showWorking(answer.getProgress());
        if (answer.getCardLoadID() != null) {
            cardLoadId = answer.getCardLoadID();
        }
        if (answer.getApduList() != null && !answer.getApduList().isEmpty()) {
            exchange(answer.getApduList(), responses -> Webservices_DAL.getInstance(this).loadCard(
                    answer.getSessionID(), answer.getCorrelationID(), cardLoadId, pickTransactionId,
                    toFromApplet(responses), cardSerialNumber, isCascaisApp, this));
        } else if (answer.getProgress() >= 100 && answer.isProductLoaded()) {
            onLoadComplete();
        } else {
            fail(R.string.scan_card_load_error_msg);
        }
    }

    @Override
    public void loadCardFail(String message) {
        fail(R.string.scan_card_load_error_msg);
    }

    @Override
    public void restoreCardLoad(LoadCardAnswer_DTO loadCardAnswer) {
        loadCard(loadCardAnswer);
    }

    @Override
    public void restoreCardLoadFail(String message) {
        fail(R.string.scan_card_load_error_msg);
    }

    /**
     * The product is on the card: the platform is told the load happened, then the fare is saved
     * as issued. Both run whatever the other's outcome; savedOnServer reports the fare's save.
     */
    private void onLoadComplete() {
        closeCard();
        progressBar.setProgress(100);
        Webservices_DAL dal = Webservices_DAL.getInstance(this);
        dal.didSetCardLoad(cardLoadId, pickTransactionId, this, new DidSetCardLoadListener() {
            @Override
            public void onDidSetCardLoadSuccess() {
                saveTransaction();
            }

            @Override
            public void onDidSetCardLoadError() {
                saveTransaction();
            }
        });
    }

    private void saveTransaction() {
        Webservices_DAL.getInstance(this).saveTransactions(prodSettings, cardSerialNumber, cardId, productId, cardLoadId,
                pickTransactionId, true, this, new SaveListener() {
                    @Override
                    public void onSaveFailed() {
                        finishWithLoad(false);
                    }

                    @Override
                    public void onSaveComplete() {
                        finishWithLoad(true);
                    }
                });
    }

    private void finishWithLoad(boolean savedOnServer) {
        Intent data = new Intent();
        data.putExtra("savedOnServer", savedOnServer);
        data.putExtra("cardLoadID", cardLoadId);
        data.putExtra("productID", productId);
        data.putExtra("pickTransactionId", pickTransactionId);
        if (prodSettings != null) {
            data.putExtra("prodSettings", prodSettings);
        }
        finishWith(Activity.RESULT_OK, data);
    }

    //endregion

    //region Unload

    @Override
    public void startUnload(StartReadAnswer_DTO startReadAnswer_dto) {
        showWorking(startReadAnswer_dto.getProgress());
    }

    @Override
    public void startUnloadFail(String message) {
        fail(R.string.scan_card_unload_error_msg);
    }

    @Override
    public void unloadCard(UnloadCardAnswer_DTO answer) {
        if (finished) {
            return;
        }
        if (isError(answer.getStatus())) {
            fail(R.string.scan_card_unload_error_msg);
            return;
        }
        showWorking(answer.getProgress());
        if (answer.getApdus() != null && !answer.getApdus().isEmpty()) {
            exchange(answer.getApdus(), responses -> Webservices_DAL.getInstance(this).unloadCard(
                    answer.getCorrelationID(), answer.getTransactionID(), cardLoadId,
                    toFromApplet(responses), cardSerialNumber, isCascaisApp, this));
        } else if (answer.getProgress() >= 100) {
            onUnloadComplete();
        } else {
            fail(R.string.scan_card_unload_error_msg);
        }
    }

    @Override
    public void unloadCardFail(String message) {
        fail(R.string.scan_card_unload_error_msg);
    }

    /**
     * The load is off the card: the platform is told, and the card is read again so the caller
     * gets its new content (or, for an upgrade, so the new product can be loaded).
     */
    private void onUnloadComplete() {
        Webservices_DAL.getInstance(this).didSetCardLoadUndo(cardLoadId, pickTransactionId, this, new DidSetCardLoadUndoListener() {
            @Override
            public void onDidSetCardLoadUndoSuccess() {
            }

            @Override
            public void onDidSetCardLoadUndoError() {
            }
        });
        mode = mode == WorkingModes_ENUM.UNLOAD_UPGRADE ? WorkingModes_ENUM.READ_AFTER_UPGRADE_UNLOAD : WorkingModes_ENUM.READ_AFTER_UNLOAD;
        showWorking(0);
        startExchange();
    }

    //endregion

    //region Exit

    private void finishWith(int resultCode, Intent data) {
        finished = true;
        closeCard();
        setResult(resultCode, data);
        finish();
    }

    /**
     * Giving up returns RESULT_CANCELED; a load also returns what was being loaded, so the caller
     * can tell which fare failed.
     */
    private void cancel() {
        Intent data = new Intent();
        if (productId != null) {
            data.putExtra("productID", productId);
        }
        if (prodSettings != null) {
            data.putExtra("prodSettings", prodSettings);
        }
        data.putExtra("toCancel", false);
        finishWith(Activity.RESULT_CANCELED, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            cancel();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SCAN_COMPLETED_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Intent result = new Intent();
                result.putExtra("cardSerialNumber", cardSerialNumber);
                result.putExtra("cardData", scannedCard);
                finishWith(Activity.RESULT_OK, result);
            } else {
                finishWith(Activity.RESULT_CANCELED, new Intent());
            }
        }
    }

    //endregion
}
