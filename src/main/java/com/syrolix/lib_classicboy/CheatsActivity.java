package com.syrolix.lib_classicboy;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModel;
import androidx.preference.PreferenceManager;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.ui.CheatFileObserver;
import app.ui.CheatFileSaveListener;
import app.ui.CheatsLoadObserver;
import app.ui.CheatsToastObserver;
import app.ui.Extractor;
import app.ui.EmulatorApp;
import app.ui.ExtraKeys;
import app.ui.FileUtil;
import app.ui.RomExtractFragment2;
import app.dialog2.ActivityDelegate;
import app.dialog2.DialogUtils;
import app.core.CoreRegistry;
import app.files.ConfigFile;
import app.files.FileTypes;
import app.archive.ArchiveExtractor2;
import app.archive.ExtractViewModel;
import app.input.controller.ControllerInputListener;
import app.playlist.art.CoreInfo;
import app.playlist.art.GameItem;
import app.playlist.art.PlayListStore;
import app.playlist.art.StorageViewModel;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.AppSettings;
import app.settings.OptionClickListener;
import app.settings.OptionListDialog;
import app.settings.OptionLongClickListener;
import app.assets.RomImportTask;
import app.util.ErrorHolder;
import app.util.LocaleWrapper;
import app.util.Logger;
import app.util.Utility;
import app.ui2.Messages;
import app.ui2.RomTypeSpinnerAdapter;
import app.ui2.TextViewModel;
import app.parcel.CheatAdapter;
import app.parcel.CheatCode;
import app.parcel.ConfigState;
import app.util.StringUtils;

import com.bda.controller.Controller;
import com.syrolix.classicboypro.R;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CheatsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        RomImportTask.ImportListener, ActivityDelegate.ConfirmListener, CheatAdapter.AdapterListener {
    public static final int SELECT_NONE = 0;
    public AppData emuContext = null;
    public AppSettings cheatManager = null;
    public PlayListStore romRepository;
    public List<GameItem> romList;
    public CoreRegistry emuSettings;
    public GameItem romInfo;
    public Pair<File, String> romFileInfo;
    public ListView cheatListView = null;
    public ConfigState cheatSettings;
    public List<Map<String, Object>> cheatRows = new ArrayList<>();
    public CheatAdapter cheatAdapter = null;
    public AppConfig appConfig;
    public RomImportTask importTask;
    public ArrayList<CheatCode> cheats = new ArrayList<>();
    public String cheatArgs;
    public boolean gameRunning;
    public boolean applyChanged;
    public boolean readingDone;
    public CheckBox hideBuiltInCheck;
    public ProgressDialog progressDialog = null;
    public ImageButton selectAllButton;
    public int selectAllState = 0;
    public Button rawAddButton;
    public Button createButton;
    public Controller controller = null;
    public TextViewModel messageModel;
    public StorageViewModel cheatModel;
    public ExtractViewModel extractViewModel;
    public RomExtractFragment2 extractFragment;

    public CheatsActivity() {
        new ArrayList<>();
        new ArrayList<>();
    }

    public static class CheatEditDialog extends DialogFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {
        public SparseArray<String> typeNames;
        public ArrayList<String> typeNameList;
        public Button okButton;
        public Button cancelButton;
        public boolean rawMode = false;
        public boolean restored = false;
        public String savedDescription = null;
        public String savedCode = null;
        public String savedAddress = null;
        public String savedValue = null;
        public int savedType = 0;
        public int savedSize = 0;
        public int savedFormat = 0;
        public EditText descriptionEdit;
        public EditText codeEdit;
        public Spinner typeSpinner;
        public TextView codeLabel;
        public CoreRegistry gameSettings;
        public RadioGroup sizeGroup;
        public RadioGroup formatGroup;
        public EditText addressEdit;
        public EditText valueEdit;
        public int previousFormatId;
        public ResultListener resultListener;

        public static CheatEditDialog newInstance(boolean isRaw, int typeBits, int cheatType, int rawSize, int rawFmt, boolean isCheck) {
            CheatEditDialog f = new CheatEditDialog();
            Bundle args = new Bundle();
            args.putBoolean("isRaw", isRaw);
            args.putInt("typeBits", typeBits);
            args.putInt("cheatType", cheatType);
            args.putInt("rawSize", rawSize);
            args.putInt("rawFmt", rawFmt);
            args.putBoolean("isCheck", isCheck);
            f.setArguments(args);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            this.rawMode = getArguments().getBoolean("isRaw", false);
            if (this.rawMode) {
                dialog.setTitle(R.string.cheatsMemMod_button);
            } else {
                dialog.setTitle(R.string.cheatsAdd_button);
            }
            return dialog;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView;
            this.gameSettings = CoreRegistry.getInstance();
            this.rawMode = getArguments().getBoolean("isRaw", false);
            SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if (this.rawMode) {
                rootView = inflater.inflate(R.layout.cheat_edit_raw, container, false);
                this.descriptionEdit = (EditText) rootView.findViewById(R.id.editDescription);
                this.addressEdit = (EditText) rootView.findViewById(R.id.editAddress);
                this.valueEdit = (EditText) rootView.findViewById(R.id.editValue);
                this.sizeGroup = (RadioGroup) rootView.findViewById(R.id.cheatInputSize);
                this.formatGroup = (RadioGroup) rootView.findViewById(R.id.cheatInputFormat);
                this.previousFormatId = this.formatGroup.getCheckedRadioButtonId();
                this.formatGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        int previousId = CheatEditDialog.this.previousFormatId;
                        // 1/2: hex to decimal, 3/4: decimal to hex, 5/6: no value conversion
                        int i;
                        if (previousId == R.id.radioHex && checkedId == R.id.radioSigned) {
                            i = 1;
                        } else if (previousId == R.id.radioHex && checkedId == R.id.radioUnsigned) {
                            i = 2;
                        } else if (previousId == R.id.radioSigned && checkedId == R.id.radioHex) {
                            i = 3;
                        } else if (previousId == R.id.radioSigned && checkedId == R.id.radioUnsigned) {
                            i = 5;
                        } else if (previousId == R.id.radioUnsigned && checkedId == R.id.radioHex) {
                            i = 4;
                        } else if (previousId == R.id.radioUnsigned && checkedId == R.id.radioSigned) {
                            i = 6;
                        } else {
                            i = 0;
                        }
                        if (i != 0) {
                            EditText valueEdit = CheatEditDialog.this.valueEdit;
                            if (valueEdit != null) {
                                String val = valueEdit.getText().toString();
                                if (!TextUtils.isEmpty(val)) {
                                    try {
                                        if (i == 1 || i == 2) {
                                            long nVal = Long.parseLong(val.toLowerCase().startsWith("0x")
                                                    ? val.substring(2) : val, 16);
                                            CheatEditDialog.this.valueEdit.setText(Long.toString(nVal));
                                        } else if (i == 3 || i == 4) {
                                            long nVal = Long.parseLong(val);
                                            CheatEditDialog.this.valueEdit.setText(Long.toHexString(nVal));
                                        }
                                    } catch (NumberFormatException e) {
                                    }
                                }
                            }
                        }
                        CheatEditDialog.this.previousFormatId = checkedId;
                    }
                });
                int rawSize = getArguments().getInt("rawSize", 0);
                int rawFmt = getArguments().getInt("rawFmt", 0);
                if (this.restored) {
                    if (this.savedDescription != null) {
                        this.descriptionEdit.setText(this.savedDescription);
                    }
                    if (this.savedAddress != null) {
                        this.addressEdit.setText(this.savedAddress);
                    }
                    if (this.savedValue != null) {
                        this.valueEdit.setText(this.savedValue);
                    }
                    rawSize = this.savedSize;
                    rawFmt = this.savedFormat;
                } else {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(this.gameSettings.getSelectedName());
                    stringBuilder.append("_rawBitSize");
                    rawSize = appPrefs.getInt(stringBuilder.toString(), rawSize);
                    stringBuilder = new StringBuilder();
                    stringBuilder.append(this.gameSettings.getSelectedName());
                    stringBuilder.append("_rawFormat");
                    rawFmt = appPrefs.getInt(stringBuilder.toString(), rawFmt);
                }
                if (this.sizeGroup != null) {
                    if (rawSize == 1) {
                        this.sizeGroup.check(R.id.radio16bit);
                    } else if (rawSize != 2) {
                        this.sizeGroup.check(R.id.radio8bit);
                    } else {
                        this.sizeGroup.check(R.id.radio32bit);
                    }
                    if (rawFmt == 1) {
                        this.formatGroup.check(R.id.radioSigned);
                    } else if (rawFmt == 2) {
                        this.formatGroup.check(R.id.radioUnsigned);
                    } else {
                        this.formatGroup.check(R.id.radioHex);
                    }
                }
            } else {
                rootView = inflater.inflate(R.layout.cheat_edit, container, false);
                this.descriptionEdit = (EditText) rootView.findViewById(R.id.editDescription);
                this.codeEdit = (EditText) rootView.findViewById(R.id.cheatCodeEdit);
                this.typeSpinner = (Spinner) rootView.findViewById(R.id.cheatTypeSpinner);
                this.codeLabel = (TextView) rootView.findViewById(R.id.textCode);
                int typeBits = getArguments().getInt("typeBits", 1);
                int cheatType = getArguments().getInt("cheatType", 1);
                if (this.restored) {
                    if (this.savedDescription != null) {
                        this.descriptionEdit.setText(this.savedDescription);
                    }
                    if (this.savedCode != null) {
                        this.codeEdit.setText(this.savedCode);
                    }
                    cheatType = this.savedType;
                } else {
                    StringBuilder stringBuilder2 = new StringBuilder();
                    stringBuilder2.append(this.gameSettings.getSelectedName());
                    stringBuilder2.append("_cheatType");
                    int up = appPrefs.getInt(stringBuilder2.toString(), cheatType);
                    if ((typeBits & up) != 0) {
                        cheatType = up;
                    }
                }
                String typeName;
                if ((268435455 & typeBits) != 0) {
                    this.typeNames = new SparseArray<>();
                    this.typeNameList = new ArrayList<>();
                    int bitFlag = 1;
                    while (bitFlag < 268435456) {
                        if ((typeBits & bitFlag) != 0) {
                            Context ctx = getActivity();
                            switch (bitFlag) {
                                case 1:
                                    typeName = ctx.getResources().getString(R.string.cheatType_GameShark);
                                    break;
                                case 2:
                                    typeName = ctx.getResources().getString(R.string.cheatType_GameGenie);
                                    break;
                                case 4:
                                    typeName = ctx.getResources().getString(R.string.cheatType_CodeBreaker);
                                    break;
                                case 8:
                                    typeName = ctx.getResources().getString(R.string.cheatType_Xploader);
                                    break;
                                case 16:
                                case 256:
                                    typeName = ctx.getResources().getString(R.string.cheatType_ActionReplay);
                                    break;
                                case 32:
                                    typeName = ctx.getResources().getString(R.string.cheatType_GS_PAR);
                                    break;
                                case 64:
                                case 65536:
                                    typeName = ctx.getResources().getString(R.string.cheatType_GameShark);
                                    break;
                                case 128:
                                    typeName = ctx.getResources().getString(R.string.cheatType_GameSharkV3);
                                    break;
                                case 131072:
                                case 524288:
                                    typeName = ctx.getResources().getString(R.string.cheatType_GameGenie8bit);
                                    break;
                                case 262144:
                                    typeName = ctx.getResources().getString(R.string.cheatType_GameGenie16bit);
                                    break;
                                case 1048576:
                                    typeName = ctx.getResources().getString(R.string.cheatType_ProActionReplay);
                                    break;
                                case 2097152:
                                    typeName = ctx.getResources().getString(R.string.cheatType_GameGenie);
                                    break;
                                case 4194304:
                                    typeName = ctx.getResources().getString(R.string.cheatType_GoldFinger);
                                    break;
                                default:
                                    typeName = null;
                                    break;
                            }
                            this.typeNames.put(bitFlag, typeName);
                            this.typeNameList.add(typeName);
                        }
                        bitFlag <<= 1;
                    }
                } else {
                    this.typeNames = null;
                    this.typeNameList = null;
                }
                if (this.typeNameList == null || this.typeNames == null) {
                    this.typeSpinner.setVisibility(View.GONE);
                } else {
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, this.typeNameList);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    this.typeSpinner.setAdapter(adapter);
                    typeName = this.typeNames.get(cheatType, null);
                    if (typeName != null) {
                        this.typeSpinner.setSelection(this.typeNames.indexOfValue(typeName));
                    }
                    typeName = getActivity().getString(R.string.cheatCode) + CheatCode.getFormatPattern(cheatType);
                    this.codeLabel.setText(typeName);
                    this.typeSpinner.setOnItemSelectedListener(this);
                }
            }
            this.okButton = (Button) rootView.findViewById(R.id.button_ok);
            this.cancelButton = (Button) rootView.findViewById(R.id.button_cancel);
            this.okButton.setText(requireContext().getString(android.R.string.ok));
            this.cancelButton.setText(requireContext().getString(android.R.string.cancel));
            this.okButton.setOnClickListener(this);
            this.cancelButton.setOnClickListener(this);
            return rootView;
        }

        @Override
        public void onStart() {
            super.onStart();
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.getWindow().setLayout(-1, -2);
            }
        }

        @Override
        public void onClick(View view) {
            Button clicked = (Button) view;
            if (this.okButton.equals(clicked)) {
                SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                CheatCode cheat;
                if (this.rawMode) {
                    int sizeId = this.sizeGroup.getCheckedRadioButtonId();
                    int formatId = this.formatGroup.getCheckedRadioButtonId();
                    long maxValue;
                    long minValue;
                    long maxHexValue;
                    String titleAddress;
                    int bitFormat;
                    if (sizeId == R.id.radio16bit) {
                        maxValue = 32767L;
                        minValue = -32768L;
                        maxHexValue = 65535L;
                        titleAddress = getString(R.string.cheatRadio16bit);
                        bitFormat = 1;
                    } else if (sizeId == R.id.radio32bit) {
                        maxValue = 2147483647L;
                        minValue = -2147483648L;
                        maxHexValue = 4294967295L;
                        titleAddress = getString(R.string.cheatRadio32bit);
                        bitFormat = 2;
                    } else {
                        maxValue = 127L;
                        minValue = -128L;
                        maxHexValue = 255L;
                        titleAddress = getString(R.string.cheatRadio8bit);
                        bitFormat = 0;
                    }
                    String titleText;
                    int radixFmt;
                    if (formatId == R.id.radioSigned) {
                        titleText = getString(R.string.cheatRadioSigned);
                        radixFmt = 1;
                    } else if (formatId == R.id.radioUnsigned) {
                        titleText = getString(R.string.cheatRadioUnsigned);
                        radixFmt = 2;
                    } else {
                        titleText = getString(R.string.cheatRadioHex);
                        radixFmt = 0;
                    }
                    appPrefs.edit().putInt(this.gameSettings.getSelectedName() + "_rawBitSize", bitFormat).apply();
                    appPrefs.edit().putInt(this.gameSettings.getSelectedName() + "_rawFormat", radixFmt).apply();
                    String description = this.descriptionEdit.getText().toString().trim();
                    String addressStr = this.addressEdit.getText().toString().trim();
                    String valueStr = this.valueEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(addressStr)) {
                        String label = requireContext().getString(R.string.cheatAddress);
                        Messages.showFormattedToast(getActivity(), R.string.toast_cheatInputError, label.replace(':', '\u0000'));
                        return;
                    }
                    if (TextUtils.isEmpty(valueStr)) {
                        String label = requireContext().getString(R.string.cheatValue);
                        Messages.showFormattedToast(getActivity(), R.string.toast_cheatInputError, label.replace(':', '\u0000'));
                        return;
                    }
                    if (TextUtils.isEmpty(description)) {
                        String label = requireContext().getString(R.string.cheatDescription);
                        Messages.showFormattedToast(getActivity(), R.string.toast_cheatInputError, label.replace(':', '\u0000'));
                        return;
                    }
                    long address;
                    try {
                        address = Long.parseLong(addressStr.toLowerCase().startsWith("0x") ? addressStr.substring(2) : addressStr, 16);
                    } catch (NumberFormatException e) {
                        String label = requireContext().getString(R.string.cheatAddress);
                        Messages.showFormattedToast(getActivity(), R.string.toast_cheatInputError, label.replace(':', '\u0000'));
                        Log.e("APP_JAVA", "[CheatAdd]Address input format error!");
                        return;
                    }
                    long value;
                    boolean outOfRange;
                    try {
                        if (radixFmt != 0) {
                            value = Long.parseLong(valueStr);
                            if (radixFmt == 1) {
                                outOfRange = value > maxValue || value < minValue;
                            } else {
                                if (valueStr.startsWith("-")) {
                                    String label = requireContext().getString(R.string.cheatValue);
                                    Messages.showFormattedToast(getActivity(), R.string.toast_cheatInputError, label.replace(':', '\u0000'));
                                    Logger.log("CBLOG_ERROR", "[CheatAdd]Value input format error!");
                                    return;
                                }
                                outOfRange = value > maxHexValue;
                            }
                        } else {
                            if (valueStr.startsWith("-")) {
                                String label = requireContext().getString(R.string.cheatValue);
                                Messages.showFormattedToast(getActivity(), R.string.toast_cheatInputError, label.replace(':', '\u0000'));
                                Logger.log("CBLOG_ERROR", "[CheatAdd]Value input format error!");
                                return;
                            }
                            value = Long.parseLong(valueStr.toLowerCase().startsWith("0x") ? valueStr.substring(2) : valueStr, 16);
                            outOfRange = value > maxHexValue;
                        }
                    } catch (NumberFormatException e) {
                        String label = requireContext().getString(R.string.cheatValue);
                        Messages.showFormattedToast(getActivity(), R.string.toast_cheatInputError, label.replace(':', '\u0000'));
                        Logger.log("CBLOG_ERROR", "[CheatAdd]Value input format error!");
                        return;
                    }
                    if (outOfRange) {
                        String lowText = "0";
                        String highText;
                        if (radixFmt == 0) {
                            highText = Long.toHexString(maxHexValue);
                        } else if (radixFmt == 1) {
                            lowText = StringUtils.concat("", minValue);
                            highText = StringUtils.concat("", maxValue);
                        } else {
                            highText = Long.toString(maxHexValue);
                        }
                        Messages.showFormattedToast(getActivity(), R.string.toast_valueOutOfRange, StringUtils.concat(titleAddress, " ", titleText), lowText, highText);
                        Log.e("APP_JAVA", "[CheatAdd]Value out of range [" + lowText + "-" + highText + "] !");
                        return;
                    }
                    cheat = new CheatCode(address, value, description, bitFormat, radixFmt, false);
                    cheat.name = StringUtils.concat(addressStr, ":", valueStr);
                } else {
                    int index = this.typeSpinner.getSelectedItemPosition();
                    boolean isCheck = getArguments().getBoolean("isCheck", false);
                    int key = this.typeNames != null ? this.typeNames.keyAt(index) : 1;
                    appPrefs.edit().putInt(this.gameSettings.getSelectedName() + "_cheatType", key).apply();
                    String description = this.descriptionEdit.getText().toString().trim();
                    String code = this.codeEdit.getText().toString().trim();
                    if (isCheck) {
                        code = CheatCode.normalizeCode(code, key);
                        if (code == null) {
                            Messages.showFormattedToast(getActivity(), R.string.toast_cheatCodeError);
                            Log.e("APP_JAVA", "[CheatAdd]Cheat code format error!");
                            return;
                        }
                    }
                    if (TextUtils.isEmpty(description)) {
                        String label = requireContext().getString(R.string.cheatDescription);
                        Messages.showFormattedToast(getActivity(), R.string.toast_cheatInputError, label.replace(':', '\u0000'));
                        return;
                    }
                    if (TextUtils.isEmpty(code)) {
                        String label = requireContext().getString(R.string.cheatCode);
                        Messages.showFormattedToast(getActivity(), R.string.toast_cheatInputError, label.replace(':', '\u0000'));
                        return;
                    }
                    cheat = new CheatCode(key, code, description, false);
                }
                ResultListener listener = this.resultListener;
                if (listener != null) {
                    listener.onCheatCreated(cheat);
                }
                dismiss();
            } else if (this.cancelButton.equals(clicked)) {
                dismiss();
            }
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            String tmp = getActivity().getString(R.string.cheatCode) + CheatCode.getFormatPattern(this.typeNames.keyAt(position));
            this.codeLabel.setText(tmp);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }

        public interface ResultListener {
            void onCheatCreated(CheatCode cheat);
        }
    }

    public class RomLoadTask extends AsyncTask<Void, Void, Object> {
        public final String romFilePath;
        public final String cheatFilePath;

        public RomLoadTask(String rom, String cheatFile) {
            this.romFilePath = rom;
            this.cheatFilePath = cheatFile;
        }

        @Override
        public Object doInBackground(Void... arg0) {
            String romInfo;
            if (CheatsActivity.this.emuSettings.isSelectedN64()) {
                romInfo = Utility.normalizeDeviceId(EmuFunctionJni.getHeaderCRC(this.romFilePath));
            } else {
                EmuFunctionJni.CBFB66A42A2419B3455ECAB462D8647C42();
                Extractor.setPluginAttachPath(CheatsActivity.this);
                EmuFunctionJni.CB823533AC4B3A86FD46939FAA5CEC79AB(CheatsActivity.this.emuSettings.getSelectedName());
                EmuFunctionJni.CB4E7855833AA8DA8D2A734F8C96E3DBA4(8, CheatsActivity.this.cheatManager.gameDir, false);
                EmuFunctionJni.CB4E7855833AA8DA8D2A734F8C96E3DBA4(9, CheatsActivity.this.cheatManager.internalSaveDir, true);
                EmuFunctionJni.CB4E7855833AA8DA8D2A734F8C96E3DBA4(12, CheatsActivity.this.emuSettings.getSelectedSubDirectoryOrCreate(CheatsActivity.this, "data", false), false);
                EmuFunctionJni.CB4E7855833AA8DA8D2A734F8C96E3DBA4(7, CheatsActivity.this.emuSettings.getSelectedSubDirectoryOrCreate(CheatsActivity.this, "bios", false), false);
                EmuFunctionJni.CB471118015D09678C5B74CF0DCB9A1BBE(this.romFilePath);
                EmuFunctionJni.CB1024E52C8B4A9F650BA523972611E9ED();
                romInfo = EmuFunctionJni.CBDCAF178C6D75A50EAAFC8BDF7B10DF9A();
                EmuFunctionJni.CB5F70FAB66421447DD2B69328ABF1D616();
                EmuFunctionJni.CBCBA4EF99C52E784567A0886EAAC178C9();
                EmuFunctionJni.CBDA31B87E7BB384237DBF158BD5B40D74();
            }
            return romInfo;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Object romInfo) {
            String romId = (String) romInfo;
            if (CheatsActivity.this.progressDialog != null) {
                CheatsActivity.this.progressDialog.dismiss();
            }
            Utility.unlockOrientation(CheatsActivity.this);
            if (!TextUtils.isEmpty(romId)) {
                AppSettings settings = CheatsActivity.this.cheatManager;
                String lastRomKey = CoreRegistry.getInstance().getSelectedName() + "_lastRom";
                StringUtils.putString(settings.prefs, lastRomKey, this.romFilePath);
                AppSettings settings1 = CheatsActivity.this.cheatManager;
                String lastRomIdKey = CoreRegistry.getInstance().getSelectedName() + "_lastRomId";
                StringUtils.putString(settings1.prefs, lastRomIdKey, romId);
                if (!CheatsActivity.this.hideBuiltInCheck.isChecked()) {
                    CheatsActivity.this.loadCheatSection(romId, this.cheatFilePath);
                }
            }
            ConfigState cheatSettings = CheatsActivity.this.cheatSettings;
            if (cheatSettings.visible) {
                CheatsActivity.this.loadCheatFile(cheatSettings.tag, true);
            }
            CheatsActivity.this.readingDone = true;
            CheatsActivity.this.refreshAdapter();
        }

        @Override
        public void onPreExecute() {
            Utility.setOrientationFromRotation(CheatsActivity.this);
            CheatsActivity.this.progressDialog = ProgressDialog.show(CheatsActivity.this, "", CheatsActivity.this.getString(R.string.cheatLoadingProgress), true, true);
            CheatsActivity.this.progressDialog.setCanceledOnTouchOutside(false);
        }
    }

    public static boolean updateRow(CheatsActivity activity, CheatCode cheat, int position) {
        if (activity.cheats != null) {
            List<Map<String, Object>> rows = activity.cheatRows;
            if (rows != null && position < rows.size()) {
                Map<String, Object> line = activity.cheatRows.get(position);
                line.put("builtin", cheat.enabled);
                line.put("desc", cheat.text);
                line.put("select", cheat.special);
                return true;
            }
        }
        return false;
    }

    @Override
    public void attachBaseContext(Context context) {
        if (LocaleWrapper.isEnabled()) {
            super.attachBaseContext(LocaleWrapper.wrap(context));
        } else {
            super.attachBaseContext(context);
        }
    }

    public void buttonCheatsAddClick(View v) {
        ConfigState configState = this.cheatSettings;
        CheatEditDialog cheatDialog = CheatEditDialog.newInstance(false, configState.level, configState.speed, configState.score, configState.lives, configState.darkTheme);
        cheatDialog.show(getSupportFragmentManager(), "CheatDialog");
        cheatDialog.resultListener = new CheatEditDialog.ResultListener() {
            @Override
            public void onCheatCreated(CheatCode cheat) {
                CheatsActivity.this.addCheat(cheat);
            }
        };
    }

    public void buttonCheatsCreateClick(View v) {
    }

    public void buttonCheatsLoadClick(View v) {
        CharSequence btnTitle = getText(R.string.menuItem_fileLoad);
        String cheatDir = this.emuSettings.getSelectedSubDirectory(this, "cheats");
        new File(cheatDir).mkdirs();
        pickCheatFile(this, new File(cheatDir), btnTitle.toString());
    }

    public void buttonCheatsRawAddClick(View v) {
        ConfigState configState = this.cheatSettings;
        CheatEditDialog cheatDialog = CheatEditDialog.newInstance(true, configState.level, configState.speed, configState.score, configState.lives, configState.darkTheme);
        cheatDialog.show(getSupportFragmentManager(), "CheatDialog");
        cheatDialog.resultListener = new CheatEditDialog.ResultListener() {
            @Override
            public void onCheatCreated(CheatCode cheat) {
                CheatsActivity.this.addCheat(cheat);
            }
        };
    }

    public void buttonCheatsSaveClick(View v) {
        CharSequence btnTitle = getText(R.string.menuItem_fileSave);
        String fileName = new File(this.cheatManager.currentGamePath).getName();
        int extIndex = fileName.lastIndexOf(".");
        if (extIndex > 0) {
            fileName = fileName.substring(0, extIndex) + ".cht";
        } else {
            fileName = StringUtils.concat(fileName, ".cht");
        }
        fileName = fileName.toString();
        DialogUtils.showTextInput(this, btnTitle, null, fileName, 1, true, new CheatFileSaveListener(this, fileName));
    }

    public void buttonCheckHideBuiltInClick(View v) {
        AppSettings settings = this.cheatManager;
        boolean checked = this.hideBuiltInCheck.isChecked();
        String key = CoreRegistry.getInstance().getSelectedName() + "_isCheatBuiltInShow";
        StringUtils.putBoolean(settings.prefs, key, checked);
        applyListOp(2, 0);
    }

    public void buttonCheckSelectAllClick(View v) {
        int i;
        if (this.selectAllState == 0) {
            i = 1;
        } else {
            i = 0;
        }
        this.selectAllState = i;
        applyListOp(1, i);
    }

    public void buttonReturnClick(View v) {
        finish();
    }

    @Override
    public void finish() {
        saveCheats(this.cheatSettings.tag, true);
        String payload = null;
        String enableStr = null;
        if (!this.cheats.isEmpty()) {
            for (int i = 0; i < this.cheats.size(); i++) {
                CheatCode cheat = this.cheats.get(i);
                if (cheat.enabled && cheat.type == 1073741824 && cheat.special) {
                    String enableIndex = i + "-" + (cheat.flags - 1);
                    if (enableStr == null) {
                        enableStr = enableIndex;
                    } else {
                        enableStr = StringUtils.concat(enableStr, ",", enableIndex);
                    }
                }
            }
        }
        AppSettings settings = this.cheatManager;
        String savedStr = enableStr == null ? "" : enableStr;
        String romName = new File(settings.currentGamePath).getName();
        if (!TextUtils.isEmpty(romName)) {
            StringBuilder builder = new StringBuilder();
            StringUtils.appendAndBuild(builder, settings.coreId, "_", "cheat", "_");
            String key = builder.append(romName).toString();
            StringUtils.putString(settings.prefs, key, savedStr);
        }
        if (this.cheatManager.isApplyCheats()) {
            payload = enableStr;
        }
        if (this.gameRunning) {
            this.cheatManager.commitPrefs();
        }
        Intent intent = new Intent();
        intent.putExtra("key_cheatsPayload", payload);
        intent.putExtra("key_cheatsApply", this.applyChanged);
        setResult(-1, intent);
        super.finish();
    }

    @Override
    public void onImportFinished(RomImportTask.ImportResult importResult, boolean isSaveState, boolean fromStartup, CoreInfo coreInfo) {
        this.importTask = null;
        if (AppData.isNougatMr1OrLater && importResult != null && importResult.resultCode == -4) {
            String title = getString(R.string.error_title);
            String message = getString(R.string.error_storage_lack);
            StorageViewModel model = this.cheatModel;
            StorageViewModel.StorageRequest request = new StorageViewModel.StorageRequest(importResult.targetDir, importResult.totalSize);
            model.storageRequest.setValue(request);
            ActivityDelegate.newInstance(101, title, message, R.drawable.ic_action_error, false,
                    getString(R.string.actionFreeSpace_title)).show(getSupportFragmentManager(), "TAG_CONFIRMATION_FRAGMENT");
            return;
        }
        if (importResult != null) {
            if (importResult.resultCode == 0 && importResult.missingFiles.isEmpty() && importResult.failedFiles.isEmpty()) {
                this.messageModel.text.setValue(getString(R.string.toast_operationDone));
            } else {
                int resultCode = importResult.resultCode;
                if (resultCode != 0) {
                    if (resultCode == -4) {
                        this.messageModel.text.setValue(getString(R.string.error_storage_lack));
                    } else {
                        this.messageModel.text.setValue(getString(R.string.toast_operationFailed));
                    }
                }
            }
        }
        if (isSaveState) {
            this.cheatModel.pendingImport.setValue(coreInfo);
        } else if (importResult != null && !importResult.missingFiles.isEmpty() && importResult.resultCode != -5) {
            ActivityDelegate.newInstance(100, getString(R.string.warning_title),
                    getString(R.string.dialogWarning_importGameFiles, TextUtils.join(",", importResult.missingFiles)),
                    R.drawable.ic_action_warning, false, null).show(getSupportFragmentManager(), "TAG_CONFIRMATION_FRAGMENT");
        }
    }

    @Override
    public void onConfirmResult(int requestCode, int result) {
        if (requestCode == 101 && result == -3) {
            Intent intent = new Intent();
            StorageViewModel.StorageRequest request = this.cheatModel.storageRequest.getValue();
            if (!AppData.isOreoOrLater || request == null) {
                intent.setAction("android.os.storage.action.MANAGE_STORAGE");
                startActivity(intent);
                return;
            }
            try {
                intent.putExtra("android.os.storage.extra.UUID", getSystemService(StorageManager.class).getUuidForPath(request.path));
                intent.putExtra("android.os.storage.extra.REQUESTED_BYTES", request.requestedBytes);
                intent.setAction("android.os.storage.action.MANAGE_STORAGE");
                startActivityForResult(intent, 2000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        AsyncTask task = this.importTask;
        if (task != null) {
            task.cancel(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    @TargetApi(11)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.appConfig = AppConfig.getInstance();
        this.emuSettings = CoreRegistry.getInstance();
        if (this.appConfig.mogaAModeEnabled) {
            this.controller = Controller.getInstance(this);
            FileUtil.rebindMogaController(this.controller, this);
            new ControllerInputListener(null, this.controller);
        }
        this.cheatSettings = (ConfigState) getIntent().getParcelableExtra("cheatSettings");
        this.gameRunning = getIntent().getExtras().getBoolean("isGameRunning", false);
        this.cheatArgs = getIntent().getStringExtra("cheatArgs");
        this.romInfo = (GameItem) getIntent().getParcelableExtra(ExtraKeys.currentPlayItemKey);
        if (EmulatorApp.debugMode) {
            this.romRepository = PlayListStore.getInstance();
            this.romList = this.romRepository.filterByPlatforms(this.emuSettings.getSelectedCore().cheats);
        }
        if (this.romInfo != null) {
            this.romInfo = PlayListStore.findById(this.romList, this.romInfo.itemId);
            this.romFileInfo = this.romInfo.findExistingFile();
        }
        int typeBits = this.cheatSettings.level;
        this.emuContext = new AppData(this);
        this.cheatManager = new AppSettings(this, this.emuContext);
        if (AppData.isHoneycombOrLater) {
            setFinishOnTouchOutside(false);
        }
        setTitle(R.string.gameCheats_title);
        setContentView(R.layout.cheats_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        this.cheatListView = (ListView) findViewById(R.id.cheatsListView);
        this.selectAllButton = (ImageButton) findViewById(R.id.checkSelectAll);
        this.hideBuiltInCheck = (CheckBox) findViewById(R.id.checkHideBuiltIn);
        Button addButton = (Button) findViewById(R.id.buttonCheatsAdd);
        this.rawAddButton = (Button) findViewById(R.id.buttonCheatsRawAdd);
        this.createButton = (Button) findViewById(R.id.buttonCheatsCreate);
        Button loadButton = (Button) findViewById(R.id.buttonCheatsLoad);
        Button saveButton = (Button) findViewById(R.id.buttonCheatsSave);
        if (this.emuSettings.isSelectedN64()) {
            this.selectAllButton.setVisibility(8);
        }
        if (!this.cheatSettings.soundEnabled) {
            this.rawAddButton.setVisibility(8);
        }
        if (!this.cheatSettings.looping) {
            this.createButton.setVisibility(8);
        }
        if (!this.cheatSettings.paused) {
            this.hideBuiltInCheck.setEnabled(false);
        }
        this.cheats.clear();
        this.cheatRows.clear();
        AppSettings settings = this.cheatManager;
        SharedPreferences preferences = settings.prefs;
        if (this.cheatSettings.paused) {
            CheckBox box = this.hideBuiltInCheck;
            String showKey = CoreRegistry.getInstance().getSelectedName() + "_isCheatBuiltInShow";
            box.setChecked(settings.prefs.getBoolean(showKey, false));
        } else {
            this.hideBuiltInCheck.setEnabled(false);
        }

        ViewModel viewModel = new ViewModelProvider(this).get(StorageViewModel.class);
        this.cheatModel = (StorageViewModel) viewModel;

        FragmentManager fragmentManager = getSupportFragmentManager();
        this.extractFragment = (RomExtractFragment2) fragmentManager.findFragmentByTag("STATE_EXTRACT_ROMS_FRAGMENT_V4");
        if (this.extractFragment == null) {
            this.extractFragment = new RomExtractFragment2();
            fragmentManager.beginTransaction().add(this.extractFragment, "STATE_EXTRACT_ROMS_FRAGMENT_V4").commit();
        }

        ViewModel viewModel2 = new ViewModelProvider(this).get(ExtractViewModel.class);
        this.extractViewModel = (ExtractViewModel) viewModel2;
        this.extractViewModel.outputPath.observe(this, new CheatFileObserver(this));

        ViewModel viewModel3 = new ViewModelProvider(this).get(TextViewModel.class);
        this.messageModel = (TextViewModel) viewModel3;
        this.messageModel.text.observe(this, new CheatsToastObserver(this));

        if (savedInstanceState != null) {
            this.readingDone = savedInstanceState.getBoolean("isReadingDone");
            this.cheats = savedInstanceState.getParcelableArrayList("optionArray");
            this.selectAllState = savedInstanceState.getInt("selectAll");
            this.applyChanged = savedInstanceState.getBoolean("isApplyChanged");
            if (this.readingDone) {
                refreshAdapter();
            }
        } else if (this.cheatSettings.paused && !this.hideBuiltInCheck.isChecked() ? loadRom(this.cheatSettings.title, true) : true) {
            ConfigState configState = this.cheatSettings;
            if (configState.visible) {
                loadCheatFile(configState.tag, true);
            }
            refreshAdapter();
            this.readingDone = true;
        }
        Messages.showToast(this, getString(R.string.toast_longPressForOperation));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cheats, menu);
        final SwitchCompat toggle = (SwitchCompat) menu.findItem(R.id.toggleSwitch).getActionView();
        toggle.setChecked(this.cheatManager.isApplyCheats());
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CheatsActivity activity = CheatsActivity.this;
                activity.applyChanged = true;
                AppSettings settings = activity.cheatManager;
                boolean isOn = toggle.isChecked();
                String key = StringUtils.appendAndBuild(new StringBuilder(), settings.coreId, "_ApplyGameCheats");
                StringUtils.putBoolean(settings.prefs, key, isOn);
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        DialogUtils.dismissAll();
        this.extractViewModel.outputPath.removeObservers(this);
        if (this.controller != null) {
            this.controller.exit();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CheatCode cheat = this.cheats.get(position);
        String name = cheat.text;
        if (cheat.enabled && cheat.type == 1073741824) {
            String options = cheat.description;
            if (options != null) {
                if (!TextUtils.isEmpty(options)) {
                    String[] items = options.split(",");
                    if (items.length > 0) {
                        OptionListDialog dialog = new OptionListDialog(this, cheat.text, items, new OptionListDialog.Callback() {
                            @Override
                            public void onOptionSelected(int which) {
                                // The chosen option is kept in flags; the first entry (disabled) turns the cheat off.
                                cheat.flags = which;
                                cheat.special = which != 0;
                                updateRow(CheatsActivity.this, cheat, position);
                                cheatAdapter.notifyDataSetChanged();
                            }
                        });
                        int selected = cheat.flags;
                        OptionClickListener itemListener = new OptionClickListener(dialog);
                        OptionLongClickListener longItemListener = new OptionLongClickListener(dialog);
                        dialog.builder.setSingleChoiceItems(items, selected, itemListener);
                        AlertDialog cbDialog = dialog.builder.create();
                        cbDialog.getListView().setOnItemLongClickListener(longItemListener);
                        cbDialog.show();
                    }
                    return;
                }
                DialogUtils.showMessage(this, cheat.text, cheat.name.replace(',', '\n'), null);
                return;
            }
        }
        cheat.special ^= true;
        this.cheatRows.get(position).put("select", cheat.special);
        this.selectAllState = 0;
        this.cheatAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long id) {
        CheatCode cheat = this.cheats.get(index);
        if (cheat.enabled) {
            if (cheat.type == 1073741824) {
                String note = cheat.label;
                if (note != null) {
                    DialogUtils.showMessage(this, cheat.text, note, null);
                }
            } else {
                DialogUtils.showMessage(this, cheat.text, cheat.name.replace(',', '\n'), null);
            }
        } else {
            String[] items = {getString(R.string.cheats_edit_option), getString(R.string.cheats_remove_option)};
            if (AppData.isHoneycombOrLater) {
                Integer[] icons = {R.drawable.ic_action_edit, R.drawable.ic_action_discard};
                RomTypeSpinnerAdapter arrayAdapter = new RomTypeSpinnerAdapter(this, items, icons);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                String title = cheat.text;
                builder.setTitle(title);
                CheatItemClickListener listener = new CheatItemClickListener(this, cheat, index);
                builder.setAdapter(arrayAdapter, listener);
                builder.show();
            } else {
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                String title = cheat.text;
                builder2.setTitle(title);
                CheatItemMenuListener listener = new CheatItemMenuListener(this, cheat, index);
                builder2.setItems(items, listener);
                builder2.create().show();
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return false;
        }
        onBackPressed();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.controller != null) {
            this.controller.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.controller != null) {
            this.controller.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList("optionArray", this.cheats);
        outState.putInt("selectAll", this.selectAllState);
        outState.putBoolean("isApplyChanged", this.applyChanged);
        outState.putBoolean("isReadingDone", this.readingDone);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public final int loadCheatFile(String path, boolean unique) {
        if (this.cheats == null) {
            return 0;
        }
        File configFile = new File(path);
        if (!configFile.exists()) {
            File backupFile = new File(StringUtils.concat(path, ".bck"));
            if (!backupFile.exists()) {
                Logger.log("CBLOG_ERROR", "no cheat auto-save file!");
                return 0;
            }
            if (!backupFile.renameTo(configFile)) {
                Logger.log("CBLOG_ERROR", "backup file exists but rename fail!");
                return 0;
            }
        }
        ConfigFile conf = new ConfigFile(configFile.getAbsolutePath());
        String totalStr = conf.getValue("INFO", "total");
        if (totalStr == null) {
            return -1;
        }
        int total;
        try {
            total = Integer.parseInt(totalStr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Logger.log("CBLOG_ERROR", "data format error!");
            return 0;
        }
        if (total == 0) {
            return 0;
        }
        int added = 0;
        for (int i = 0; i < total; i++) {
            String name = StringUtils.concat("CHEAT_", i);
            int type;
            String code;
            String text;
            long x;
            long y;
            int width;
            int height;
            boolean enabled;
            boolean special;
            int number;
            int flags;
            String label;
            String description;
            try {
                type = Integer.parseInt(conf.getValue(name, "type"));
                code = conf.getValue(name, "code");
                text = conf.getValue(name, "desc");
                x = Long.parseLong(conf.getValue(name, "address"));
                y = Long.parseLong(conf.getValue(name, "value"));
                width = Integer.parseInt(conf.getValue(name, "size"));
                height = Integer.parseInt(conf.getValue(name, "format"));
                enabled = Boolean.parseBoolean(conf.getValue(name, "enable"));
                special = Boolean.parseBoolean(conf.getValue(name, "builtin"));
                if (type == 1073741824) {
                    label = conf.getValue(name, "note");
                    description = conf.getValue(name, "options");
                    number = Integer.parseInt(conf.getValue(name, "list_index"));
                    flags = Integer.parseInt(conf.getValue(name, "list_option"));
                    if (!TextUtils.isEmpty(description) && flags == 0) {
                        enabled = false;
                    }
                } else {
                    flags = 0;
                    number = 0;
                    description = null;
                    label = null;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                Logger.log("CBLOG_ERROR", "data format error!");
                return -1;
            }
            CheatCode newCheat;
            if (type == Integer.MIN_VALUE) {
                newCheat = new CheatCode(x, y, text, width, height, special);
                newCheat.special = enabled;
            } else {
                if (code != null) {
                    code = code.replace(',', '\n');
                }
                if (type == 1073741824) {
                    newCheat = new CheatCode(number, flags, text, description, label, code);
                } else {
                    newCheat = new CheatCode(type, code, text, special);
                }
                newCheat.special = enabled;
            }
            boolean addIt = true;
            if (!unique) {
                for (CheatCode existing : this.cheats) {
                    if (type == existing.type && (type == Integer.MIN_VALUE
                            ? x == existing.start && y == existing.end : code.equals(existing.name))) {
                        addIt = false;
                        break;
                    }
                }
            } else if (special) {
                // Built-in cheats only update the matching entry, they are never added twice
                addIt = false;
                if (!this.hideBuiltInCheck.isChecked()) {
                    addIt = true;
                    if (type == 1073741824) {
                        for (CheatCode optCheat : this.cheats) {
                            if (optCheat.enabled && number == optCheat.number && text.equals(optCheat.text) && type == optCheat.type) {
                                optCheat.special = enabled;
                                if (!enabled) {
                                    flags = 0;
                                }
                                optCheat.flags = flags;
                                addIt = false;
                                break;
                            }
                        }
                    } else {
                        for (CheatCode regularCheat : this.cheats) {
                            if (regularCheat.enabled && code.equals(regularCheat.name.replace(',', '\n')) && text.equals(regularCheat.text) && type == regularCheat.type) {
                                regularCheat.special = enabled;
                                addIt = false;
                                break;
                            }
                        }
                    }
                }
            }
            if (addIt) {
                added++;
                this.cheats.add(newCheat);
            }
        }
        conf.close();
        return added;
    }

    public final int loadTxtCheats(String romName, String path, boolean unique) {
        String gameId = Utility.removeChar(romName, '_');
        if (gameId == null) {
            return -1;
        }
        gameId = gameId.toLowerCase();
        if (!StringUtils.fileExists(path)) {
            return -1;
        }
        FileInputStream fis;
        try {
            fis = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            return -1;
        }
        DataInputStream dis = new DataInputStream(fis);
        BufferedReader br = new BufferedReader(new InputStreamReader(dis));
        int n = 0;
        boolean result = false;
        try {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("_S ")) {
                    line = line.substring(3).toLowerCase();
                    if (line.contains("_")) {
                        line = Utility.removeChar(line, '_');
                    }
                    if (line != null && line.equals(gameId)) {
                        result = true;
                        break;
                    }
                }
            }
        } catch (IOException e) {
            result = false;
        }
        if (result) {
            boolean new_cht = true;
            String str = "";
            String cheatDescription = null;
            String cheatOptions = null;
            try {
                while (true) {
                    String line = br.readLine();
                    if (line != null) {
                        str = line.trim();
                        if (str.startsWith("#") || str.startsWith(";")) {
                            continue;
                        }
                        if (!str.startsWith("_S")) {
                            if (str.startsWith("_G")) {
                                str.substring(3);
                                continue;
                            }
                            if (str.startsWith("_C0")) {
                                if (!new_cht && !TextUtils.isEmpty(cheatOptions)) {
                                    CheatCode centry = new CheatCode(1, cheatOptions, cheatDescription, unique);
                                    this.cheats.add(centry);
                                    n++;
                                }
                                cheatDescription = str.substring(4);
                                new_cht = true;
                                cheatOptions = null;
                            }
                            if (str.startsWith("_L")) {
                                str = str.substring(3);
                                if (this.cheatSettings.darkTheme) {
                                    str = CheatCode.normalizeCode(str, 1);
                                    if (str == null) {
                                        continue;
                                    }
                                }
                                cheatOptions = TextUtils.isEmpty(cheatOptions) ? "" + str : cheatOptions + "," + str;
                                new_cht = false;
                            }
                            continue;
                        }
                    }
                    // Next game section or end of file: store the pending cheat
                    if (!new_cht && !TextUtils.isEmpty(cheatOptions)) {
                        CheatCode entry = new CheatCode(1, cheatOptions, cheatDescription, unique);
                        this.cheats.add(entry);
                        n++;
                    }
                    break;
                }
            } catch (IOException e) {
            }
        }
        try {
            dis.close();
            br.close();
        } catch (IOException e) {
        }
        return n;
    }

    public final boolean loadRom(String cheatFile, boolean forceReload) {
        String normalRomPath = this.cheatManager.currentGamePath;
        File romFile = new File(normalRomPath);
        boolean inAs = this.emuSettings.isInAppStorage(this, normalRomPath);
        if (!inAs && !romFile.exists()) {
            Logger.log("CBLOG_ERROR", "ROM does not exist: '" + normalRomPath + "'");
            if (ErrorHolder.isEnabled()) {
                ErrorHolder.report("OPEN_ROM", "fail_crash");
            }
            Messages.showToast(this, getString(R.string.toast_operationFailed, new Object[0]));
            return false;
        }
        String romId;
        if (normalRomPath.equals(this.cheatManager.getLoadCoreString())) {
            romId = this.cheatManager.getSaveCoreString();
        } else if (this.gameRunning) {
            if (this.emuSettings.isSelectedN64()) {
                romId = Utility.normalizeDeviceId(EmuFunctionJni.getHeaderCRC(this.cheatManager.getRunningRomPath(normalRomPath)));
            } else {
                romId = EmuFunctionJni.CBDCAF178C6D75A50EAAFC8BDF7B10DF9A();
            }
        } else {
            romId = null;
        }
        if (romId != null) {
            loadCheatSection(romId, cheatFile);
            return true;
        }
        if (this.gameRunning) {
        } else {
            this.emuSettings.isSelectedN64();
        }
        if (inAs) {
            ConfigFile conf;
            ConfigFile.ConfigSection conSec;
            if (FileTypes.isCompressed(normalRomPath)) {
                conf = new ConfigFile(this.emuSettings.getUriConfigPath(this));
                conSec = conf.getSection(RomImportTask.formatDisplayName(romFile.getName()));
                if (conSec != null) {
                    String target = conSec.get("target");
                    long size = FileUtil.parseLongOr(conSec.get("target_size"), 0L);
                    if (target != null && size != 0L) {
                        File targetFile = new File(target);
                        if (targetFile.exists() && targetFile.length() == size
                                && (FileUtil.isCueFile(targetFile) ? FileUtil.allListedFilesExist(targetFile) : true)) {
                            new RomLoadTask(target, cheatFile).execute(new Void[0]);
                            return false;
                        }
                    }
                }
            } else {
                conf = null;
                conSec = null;
            }
            if (forceReload) {
                this.cheatModel.pendingImport.observe(this, new CheatsLoadObserver(this, cheatFile));
                if (conf == null) {
                    conSec = new ConfigFile(this.emuSettings.getUriConfigPath(this)).getSection(RomImportTask.formatDisplayName(romFile.getName()));
                }
                ArrayList<Uri> uriList = new ArrayList<>();
                if (conSec != null) {
                    int cnt = FileUtil.parseIntOr(conSec.get("count"), 0);
                    for (int i = 0; i < cnt; i++) {
                        String uri = conSec.get("uri" + i);
                        if (!TextUtils.isEmpty(uri)) {
                            uriList.add(Uri.parse(uri));
                        }
                    }
                }
                if (!uriList.isEmpty()) {
                    String zipFilename = !romFile.exists() ? null : normalRomPath;
                    CoreInfo info = new CoreInfo(true, false, false, false, null, 0, null, zipFilename);
                    this.importTask = new RomImportTask(this, true, info, false, null);
                    this.importTask.execute(uriList.toArray(new Uri[0]));
                    return false;
                }
            }
        }
        if (romFile.exists() && FileUtil.isReadable(romFile)) {
            ArchiveExtractor2 archive = new ArchiveExtractor2(this, this.cheatManager, new File(normalRomPath));
            if (archive.valid && (!archive.isZip || this.emuSettings.getSelectedSortOrder() == 0)) {
                String romName = null;
                if (this.romFileInfo != null) {
                    romName = this.romFileInfo.second;
                }
                String snKey;
                if (this.romInfo != null) {
                    snKey = this.romInfo.getIdHex();
                } else {
                    snKey = FileUtil.getBaseName(archive.archiveFile);
                }
                String extractDir = this.emuSettings.getRomDirectory(this, this.romInfo);
                String ret = this.emuSettings.extractArchive(archive, extractDir, romName, snKey);
                if (ret != null) {
                    if (ret.equals(this.cheatManager.getLoadCoreString())) {
                        String savedId = this.cheatManager.getSaveCoreString();
                        loadCheatSection(savedId, cheatFile);
                        return true;
                    }
                    new RomLoadTask(ret, cheatFile).execute(new Void[0]);
                    return false;
                }
                FileUtil.pruneDirectories(new File(extractDir), 2);
                if (!archive.ensureSpace(3, null)) {
                    Messages.showToast(this, getString(R.string.toast_extractorMemoryFail));
                    return false;
                }
                CoreInfo info2 = new CoreInfo(true, false, false, true, null, 0, null, cheatFile);
                this.extractFragment.beginExtraction(normalRomPath, extractDir, snKey, romName, info2, 6);
                return false;
            }
            new RomLoadTask(normalRomPath, cheatFile).execute(new Void[0]);
            return false;
        }
        Logger.log("CBLOG_ERROR", "ROM does not exist: '" + normalRomPath + "'");
        if (ErrorHolder.isEnabled()) {
            ErrorHolder.report("OPEN_ROM", "fail_crash");
        }
        String severity = getString(R.string.dialogWarning_removedRom);
        String message = !this.emuContext.isLegacyStorage() && !this.emuSettings.isInAppStorage(this, normalRomPath)
                ? StringUtils.newBuilder(severity, " ").append(getString(R.string.dialogWarning_importGame)).toString()
                : severity;
        this.messageModel.text.setValue(message);
        return false;
    }

    public final int loadCheatSection(String romId, String fileName) {
        int mode = this.cheatSettings.mode;
        int EntryCount = -1;
        if (mode == 1) {
            if (romId != null) {
                ConfigFile cb = new ConfigFile(fileName);
                String romPrefix = StringUtils.newBuilder("^").append(romId.replace(' ', '.')).append(".*").toString();
                List<ConfigFile.ConfigSection> CheatKeys = cb.sections;
                ConfigFile.ConfigSection section = null;
                if (CheatKeys != null) {
                    for (ConfigFile.ConfigSection cheatSection : CheatKeys) {
                        if (cheatSection.name.matches(romPrefix)) {
                            section = cheatSection;
                            break;
                        }
                    }
                }
                if (section == null) {
                    Logger.log("CBLOG_WARNING", "No cheat section found for '" + romId + "'");
                } else {
                    EntryCount = 0;
                    String header = " ";
                    int i = 0;
                    while (!TextUtils.isEmpty(header)) {
                        header = section.get("Cheat" + i);
                        if (!TextUtils.isEmpty(header)) {
                            int index = header.indexOf(",");
                            String CheatName;
                            if (index >= 3 && index < header.length()) {
                                CheatName = header.substring(1, index - 1);
                            } else {
                                CheatName = getString(R.string.cheats_defaultName, Integer.valueOf(i));
                            }
                            String IndividualName = section.get("Cheat" + i + "_N");
                            String CheatOptions = section.get("Cheat" + i + "_O");
                            String optionList;
                            if (!TextUtils.isEmpty(CheatOptions)) {
                                String[] options = CheatOptions.split(",");
                                String[] valueItems = new String[options.length];
                                String joined = null;
                                for (int q = 0; q < options.length; q++) {
                                    valueItems[q] = options[q].trim();
                                    int idx = valueItems[q].indexOf(" ");
                                    if (idx > -1 && idx < valueItems[q].length() - 1) {
                                        valueItems[q] = valueItems[q].substring(idx + 1);
                                    } else {
                                        valueItems[q] = "( Empty )";
                                    }
                                    if (joined == null) {
                                        joined = valueItems[q];
                                    } else {
                                        joined = StringUtils.newBuilder(joined, ",").append(valueItems[q]).toString();
                                    }
                                }
                                optionList = getString(R.string.cheatsDisable_button) + "," + joined;
                            } else {
                                optionList = null;
                            }
                            CheatCode cEntry = new CheatCode(i, 0, CheatName, optionList, IndividualName, StringUtils.concat("", i));
                            this.cheats.add(cEntry);
                            EntryCount++;
                        }
                        i++;
                    }
                }
            }
            return EntryCount;
        }
        if (mode == 2) {
            return loadTxtCheats(romId, fileName, true);
        }
        return -1;
    }

    public final void refreshAdapter() {
        syncRows();
        this.cheatAdapter = new CheatAdapter(this, this.cheatRows, R.layout.list_item_two_cheat, new String[]{"builtin", "desc", "select"}, new int[]{R.id.cheatRemove, R.id.cheatDescription, R.id.cheatSelect}, this.cheats);
        this.cheatListView.setAdapter(this.cheatAdapter);
        this.cheatListView.setOnItemClickListener(this);
        this.cheatListView.setOnItemLongClickListener(this);
        this.cheatAdapter.listener = this;
    }

    public final boolean syncRows() {
        if (this.cheats == null || this.cheatRows == null) {
            return false;
        }
        this.cheatRows.clear();
        Iterator<CheatCode> it = this.cheats.iterator();
        while (it.hasNext()) {
            CheatCode aCheat = it.next();
            Map<String, Object> line = new HashMap<>();
            line.put("builtin", Boolean.valueOf(aCheat.enabled));
            line.put("desc", aCheat.text);
            line.put("select", Boolean.valueOf(aCheat.special));
            this.cheatRows.add(line);
        }
        return true;
    }

    public final boolean applyListOp(int ops, int extra) {
        if (!(this.cheats == null || this.cheatRows == null)) {
            if ((ops & 1) != 0) {
                if (extra != 0) {
                    for (Map<String, Object> record : this.cheatRows) {
                        record.put("select", Boolean.TRUE);
                    }
                    Iterator<CheatCode> it = this.cheats.iterator();
                    while (it.hasNext()) {
                        it.next().special = true;
                    }
                } else {
                    for (Map<String, Object> record : this.cheatRows) {
                        record.put("select", Boolean.FALSE);
                    }
                    Iterator<CheatCode> it = this.cheats.iterator();
                    while (it.hasNext()) {
                        it.next().special = false;
                    }
                }
            }
            if ((ops & 2) != 0) {
                boolean changed = false;
                saveCheats(this.cheatSettings.tag, true);
                if (!(this.cheats == null || this.cheats.isEmpty())) {
                    Iterator<CheatCode> li2 = this.cheats.iterator();
                    while (li2.hasNext()) {
                        if (li2.next().enabled) {
                            li2.remove();
                            changed = true;
                        }
                    }
                }
                if (this.hideBuiltInCheck.isChecked()) {
                    if (changed) {
                        syncRows();
                    }
                } else {
                    this.cheats.clear();
                    ConfigState configState = this.cheatSettings;
                    if (configState.paused ? loadRom(configState.title, true) : true) {
                        ConfigState configState1 = this.cheatSettings;
                        if (configState1.visible) {
                            loadCheatFile(configState1.tag, true);
                        }
                    }
                    syncRows();
                }
            }
            if ((ops & 16) != 0) {
                Iterator<CheatCode> li2 = this.cheats.iterator();
                int removed = 0;
                for (int seq = 0; seq < this.cheatRows.size() && li2.hasNext(); seq++) {
                    CheatCode aCheat = li2.next();
                    if (seq == extra && !aCheat.enabled) {
                        li2.remove();
                        removed++;
                    }
                }
                if (removed == 0) {
                    Messages.showToast(this, getString(R.string.toast_itemNoUserCheatSelected));
                    return false;
                }
                syncRows();
            }
            this.cheatAdapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    public final boolean saveCheats(String filePath, boolean updateAdapter) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        List<CheatCode> adds = new ArrayList<>(this.cheats.size());
        for (CheatCode cEntry : this.cheats) {
            if (cEntry.type == 1073741824) {
                adds.add(cEntry);
                continue;
            }
            // Disabled built-in cheats are not stored
            if (cEntry.enabled && !cEntry.special) {
                continue;
            }
            adds.add(cEntry);
        }
        File src = new File(filePath);
        File dst = new File(StringUtils.concat(filePath, ".bck"));
        dst.delete();
        int count = adds.size();
        if (count == 0) {
            src.delete();
            return true;
        }
        if (src.exists() && !src.renameTo(dst)) {
            Logger.log("CBLOG_ERROR", "create backup file fail!");
            return false;
        }
        ConfigFile conf = new ConfigFile(filePath);
        if (updateAdapter) {
            conf.put("INFO", "type", "auto");
        } else {
            conf.put("INFO", "type", "manual");
        }
        conf.put("INFO", "total", "" + count);
        for (int i = 0; i < count; i++) {
            CheatCode cheat = adds.get(i);
            String name = StringUtils.concat("CHEAT_", i);
            String str = cheat.name;
            if (str != null && cheat.type != Integer.MIN_VALUE) {
                str = str.replace("\r\n", ",").replace('\n', ',').replace('\r', ',');
            }
            conf.put(name, "type", StringUtils.newBuilder("").append(cheat.type).toString());
            conf.put(name, "desc", cheat.text.trim());
            conf.put(name, "code", str);
            conf.put(name, "address", "" + cheat.start);
            conf.put(name, "value", "" + cheat.end);
            conf.put(name, "size", "" + cheat.width);
            conf.put(name, "format", "" + cheat.height);
            conf.put(name, "enable", Boolean.valueOf(cheat.special).toString());
            conf.put(name, "builtin", Boolean.valueOf(cheat.enabled).toString());
            if (cheat.type == 1073741824) {
                if (cheat.label != null) {
                    conf.put(name, "note", cheat.label);
                }
                String options = cheat.description;
                if (options != null) {
                    conf.put(name, "options", options);
                }
                conf.put(name, "list_index", StringUtils.newBuilder("").append(cheat.number).toString());
                conf.put(name, "list_option", "" + cheat.flags);
            }
            int type = cheat.type;
            if (type != 1073741824 && type != 524288 && type != 2097152 && type != 4194304 && type != 1048576
                    && type != 65536 && type != 131072 && type != 262144) {
                conf.put(name, "decoded", "true");
            } else {
                conf.put(name, "decoded", "false");
            }
        }
        if (conf.save()) {
            if (dst.exists()) {
                dst.delete();
            }
            return true;
        }
        Logger.log("CBLOG_WARNING", "save failed, resume the backup file!");
        if (dst.exists()) {
            dst.renameTo(src);
        }
        return false;
    }

    public void addCheat(CheatCode cheat) {
        String debugText = cheat.text;
        this.cheats.add(cheat);
        Map<String, Object> line = new HashMap<>();
        line.put("builtin", Boolean.valueOf(cheat.enabled));
        line.put("desc", cheat.text);
        line.put("select", Boolean.valueOf(cheat.special));
        this.cheatRows.add(line);
        this.cheatAdapter.notifyDataSetChanged();
        this.selectAllState = 0;
    }

    public void confirmRemove(View convertView, final int position) {
        final CheatCode cheat = this.cheats.get(position);
        if (cheat.enabled) {
            String note = cheat.label;
            if (note != null) {
                DialogUtils.showMessage(this, cheat.text, note, null);
            }
        } else {
            DialogUtils.showConfirmDialog(this, getString(R.string.confirm_title), getString(R.string.confirm_removeCheat, cheat.text), new DialogUtils.ActionCallback() {
                @Override
                public void onConfirm() {
                    CheatsActivity.this.applyListOp(16, position);
                    String debugText = cheat.text;
                    CheatsActivity.this.selectAllState = 0;
                }
            });
        }
    }

    public final void pickCheatFile(final Context context, File start, final String title) {
        DialogUtils.showFileChooser(context, title, null, start, true, true, true, false, null, new DialogUtils.FileLoadCallback() {
            @Override
            public void onFileSelected(File file, int page) {
                if (page >= 0) {
                    if (file == null || !file.isFile()) {
                        CheatsActivity.this.pickCheatFile(context, file, title);
                        return;
                    }
                    CheatsActivity activity = CheatsActivity.this;
                    String romFilePath = activity.cheatManager.currentGamePath;
                    int n = activity.loadCheatFile(file.getAbsolutePath(), false);
                    if (n < 0) {
                        // Not an auto-save file: check for the text cheat format (_S, _G, _C0 header)
                        boolean isTxt = false;
                        FileInputStream fis = null;
                        try {
                            fis = new FileInputStream(file.getAbsolutePath());
                        } catch (FileNotFoundException e) {
                        }
                        if (fis != null) {
                            DataInputStream dis = new DataInputStream(fis);
                            BufferedReader br = new BufferedReader(new InputStreamReader(dis));
                            try {
                                String line1 = br.readLine();
                                String line2 = line1 != null ? br.readLine() : null;
                                String line3 = line2 != null ? br.readLine() : null;
                                if (line3 != null) {
                                    isTxt = line1.trim().startsWith("_S ") && line2.trim().startsWith("_G ")
                                            && line3.trim().startsWith("_C0 ");
                                }
                            } catch (IOException e) {
                                isTxt = false;
                            }
                            try {
                                dis.close();
                                br.close();
                            } catch (IOException e) {
                                isTxt = false;
                            }
                        }
                        if (isTxt && romFilePath.equals(CheatsActivity.this.cheatManager.getLoadCoreString())) {
                            CheatsActivity activity2 = CheatsActivity.this;
                            n = activity2.loadTxtCheats(activity2.cheatManager.getSaveCoreString(), file.getAbsolutePath(), false);
                        }
                    }
                    if (n == 0) {
                        CheatsActivity.this.cheatAdapter.notifyDataSetChanged();
                        Messages.showFormattedToast(CheatsActivity.this, R.string.toast_noCheatCodeFound);
                    } else if (n > 0) {
                        CheatsActivity.this.syncRows();
                        CheatsActivity.this.cheatAdapter.notifyDataSetChanged();
                        Messages.showFormattedToast(CheatsActivity.this, R.string.toast_newCheatCodeFound, n);
                    } else {
                        Messages.showFormattedToast(CheatsActivity.this, R.string.toast_fileFormatError);
                    }
                }
            }
        });
    }
}
