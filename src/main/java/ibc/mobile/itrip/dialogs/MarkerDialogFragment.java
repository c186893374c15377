/*
 * Shows a bottom-anchored dialog that creates or edits one waypoint row through the IbcProvider
 * content URI, letting the user set its name, notes, icon, photo and position. The id argument
 * picks the mode: a positive id loads the stored row and enables delete and share, while zero
 * starts a new point placed from the latitude and longitude arguments. Position is typed as
 * degrees, minutes and seconds plus two hemisphere spinners; each complete entry is converted to
 * decimal degrees, written into the two decimal fields and reported to the host activity, and
 * those decimal fields are what save stores. The host activity must implement
 * OnMarkerDialogListener, which receives the save, delete, navigation, photo, share, icon and
 * dismiss events.
 */
package ibc.mobile.itrip.dialogs;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.itrip.R;
import ibc.mobile.itrip.database.IbcProvider;
import ibc.mobile.itrip.models.IconModel;
import ibc.mobile.itrip.utils.BitmapUtils;
import ibc.mobile.itrip.utils.Constants;
import ibc.mobile.itrip.utils.FormatUtils;
import ibc.mobile.itrip.utils.InputFilterMinMax;
import ibc.mobile.itrip.utils.LatLonFormat;
import ibc.mobile.itrip.utils.MapUtils;
import ibc.mobile.itrip.utils.PositionUnfocusListener;
import ibc.mobile.itrip.utils.PositionWatcher;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.mapsforge.core.model.LatLong;

/**
 * Implements the watcher, focus, spinner and icon-dialog listener interfaces itself, so the DMS
 * fields, hemisphere spinners and icon picker all report back into this one instance and the field
 * state it holds.
 */
public class MarkerDialogFragment extends DialogFragment implements PositionWatcher.DMSListener, PositionUnfocusListener.OnDMSFocusChangeListener, OnItemSelectedListener, IconDialogFragment.OnIconDialogListener {
    /**
     * Argument keys: MY_LATITUDE and MY_LONGITUDE give the user's own position for distance and
     * bearing in edit mode, DISTANCE and BEARING are preformatted strings shown for a new point,
     * CURR_ID is compared with the point's id to pick the navigation button, and MEASURE_UNIT is
     * passed to the distance formatter.
     */
    public static final String MY_LATITUDE = "myLatitude";
    public static final String MY_LONGITUDE = "myLongitude";
    public static final String DISTANCE = "distance";
    public static final String BEARING = "bearing";
    public static final String CURR_ID = "currId";
    public static final String MEASURE_UNIT = "measureunit";

    private OnMarkerDialogListener mCallback;		// contextual activity implementing these methods
    
    /**
     * Zero-padded DMS text copied from the arguments when a new point is opened, matching what the
     * corresponding fields were set to.
     */
    private String latDegrees = "";
    private String latMinutes = "";
    private String latSeconds = "";
    private String lonDegrees = "";
    private String lonMinutes = "";
    private String lonSeconds = "";
    /**
     * Row id from the _id argument; above zero means an existing row is edited, zero means a new
     * one. Save, delete, the photo update in setImageFile and the host callbacks all read it.
     */
    private Integer poiId = 0;
	/**
	 * Base photo file name, without folder or .jpg suffix; setImageName can set it before the view
	 * exists, and onCreateView then previews it for a new point.
	 */
	private String currImageName = null;
	/**
	 * Counts the hemisphere selection events that onItemSelected ignores; a spinner change
	 * recomputes the position only once this has reached two.
	 */
	private int hemisChanged = 0;
	/**
	 * Drawable name written to the icon column; starts as marker and is replaced by the stored row
	 * or by onIconSelect.
	 */
	private String iconName = "marker";
    
    private TextView positionView; 
    private EditText latitudeView; 
    private EditText longitudeView; 
    private EditText latDegreesView;
	private EditText latMinutesView;
	private EditText latSecondsView;
	private Spinner  latHemisphereView;
	private EditText lonDegreesView;
	private EditText lonMinutesView;
	private EditText lonSecondsView;
    private Spinner  lonHemisphereView;
    private EditText nameView; 
    private EditText notesView;
    private ImageButton markIconButton;
    private ImageButton navStartButton;
    private ImageButton navStopButton;
    private ImageButton markPhotoButton;
    private ImageButton sharePointButton;
    private ImageView   photoPreView;
    private Button saveButton;
    private Button cancelButton;
    private Button deleteButton;
    

	/**
	 * Callbacks the host activity must provide; the id passed is the row id, which is zero for a
	 * point not yet inserted, as when the photo or navigation button is pressed on a new point.
	 */
	public interface OnMarkerDialogListener {
		public void onMarkerDialogDismiss();
		public void onMarkerChangedPosition(LatLong point);
		public void onMarkerPhotoTake(int poiId);
		public void onMarkerPointShare(int poiId);
		public void onMarkerInsert(Uri markerUri);
		public void onMarkerIconClick();
		public void onMarkerEdit(int poiId);
		public void onMarkerDelete(int poiId);
		public void onMarkerNavStart(int poiId);
		public void onMarkerNavStop();
	}

	/**
	 * Binds mCallback to the host activity, so a host that lacks the listener fails here with a
	 * ClassCastException naming it. onDetach clears it again, which is why the icon, navigation,
	 * photo and share handlers test it for null.
	 */
	@Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);    
		try {
			mCallback = (OnMarkerDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()+ " must implement OnMarkerDialogListener");
		}
	}

	@Override
	public void onDetach() {
	    super.onDetach();
	    mCallback = null;
	}
	
	/**
	 * Sets no arguments; the caller must supply a bundle holding at least _id before the view is
	 * created, because onCreateView reads getArguments() directly.
	 */
	public static MarkerDialogFragment newInstance() {
		MarkerDialogFragment f = new MarkerDialogFragment();
		return f;
	}
    /**
     * Closes the fragment along with its dialog, so a back press or outside touch takes the same
     * path as the buttons, then tells the host. An exception from dismiss is printed and swallowed
     * so the host is still notified.
     */
    public void onDismiss(final DialogInterface dialog) {
    	try {
    		dismiss();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	if (mCallback != null) mCallback.onMarkerDialogDismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	System.out.println("ONCREATEVIEW MARKER DIALOG");
    	// Read first because it selects the edit or new branch below.
    	poiId = getArguments().getInt(BaseColumns._ID);
        View v = inflater.inflate(R.layout.fragment_dialog_marker, container);

        positionView = (TextView) v.findViewById(R.id.positionView);
        latitudeView = (EditText) v.findViewById(R.id.latitudeView);
        longitudeView = (EditText) v.findViewById(R.id.longitudeView);
        latDegreesView = (EditText) v.findViewById(R.id.latDegreesView);
    	latMinutesView = (EditText) v.findViewById(R.id.latMinutesView);
    	latSecondsView = (EditText) v.findViewById(R.id.latSecondsView);
        latHemisphereView = (Spinner) v.findViewById(R.id.latHemisphereSpinner);
        lonDegreesView = (EditText) v.findViewById(R.id.lonDegreesView);
    	lonMinutesView = (EditText) v.findViewById(R.id.lonMinutesView);
    	lonSecondsView = (EditText) v.findViewById(R.id.lonSecondsView);
        lonHemisphereView = (Spinner) v.findViewById(R.id.lonHemisphereSpinner);
        nameView = (EditText) v.findViewById(R.id.nameView);
        notesView = (EditText) v.findViewById(R.id.notesView);
        markIconButton = (ImageButton) v.findViewById(R.id.markIconButton);
        navStartButton = (ImageButton) v.findViewById(R.id.markNavStartButton);
        navStopButton = (ImageButton) v.findViewById(R.id.markNavStopButton);
        markPhotoButton = (ImageButton) v.findViewById(R.id.markPhotoButton);
        sharePointButton = (ImageButton) v.findViewById(R.id.sharePointButton);
        // Sharing needs a stored row, so the button starts disabled and only the edit branch
        // enables it.
        sharePointButton.setEnabled(false);
        photoPreView = (ImageView) v.findViewById(R.id.photoPreView);
        saveButton = (Button) v.findViewById(R.id.saveButton);
        cancelButton = (Button) v.findViewById(R.id.cancelButton);
        deleteButton = (Button) v.findViewById(R.id.deleteButton);

        // Spinner index 0 stands for a non-negative value and index 1 for a negative one, the same
        // hemisphere index later passed to LatLonFormat.toDD.
        ArrayAdapter<CharSequence> adapterLatHemis = ArrayAdapter.createFromResource(getActivity(), R.array.lat_hemisphere_array, android.R.layout.simple_spinner_item);
        adapterLatHemis.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        latHemisphereView.setAdapter(adapterLatHemis);
        ArrayAdapter<CharSequence> adapterLonHemis = ArrayAdapter.createFromResource(getActivity(), R.array.lon_hemisphere_array, android.R.layout.simple_spinner_item);
        adapterLonHemis.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        lonHemisphereView.setAdapter(adapterLonHemis);
        
    	// A new point takes its position from the latitude and longitude arguments; the header
    	// shows both in LatLonFormat.toGM form with hemisphere, followed by the caller's distance
    	// and bearing strings.
    	if (getArguments().containsKey("latitude") && getArguments().containsKey("longitude")) {
    		positionView.setText(
    				LatLonFormat.toGM(getArguments().getDouble("latitude"))+LatLonFormat.getLatitudeHemisphere(getArguments().getDouble("latitude"))+" "+
    				LatLonFormat.toGM(getArguments().getDouble("longitude"))+LatLonFormat.getLongitudeHemisphere(getArguments().getDouble("longitude"))+" | "+
    				getArguments().getString(DISTANCE)+" | "+getArguments().getString(BEARING)
    				);
    		// Rounded half-up to seven decimals, so 45.12345678 becomes 45.1234568; this text is
    		// what savePoi stores.
    		latitudeView.setText(Double.toString(new BigDecimal(getArguments().getDouble("latitude")).setScale(7, BigDecimal.ROUND_HALF_UP).doubleValue()));
    		longitudeView.setText(Double.toString(new BigDecimal(getArguments().getDouble("longitude")).setScale(7, BigDecimal.ROUND_HALF_UP).doubleValue()));
    		// Picks the hemisphere from the sign first; the selection from element 3 of the
    		// toGMSArray result below then replaces it.
    		latHemisphereView.setSelection(getArguments().getDouble("latitude")<0 ? 1 : 0);
    		lonHemisphereView.setSelection(getArguments().getDouble("longitude")<0 ? 1 : 0);
			// toGMSArray yields degrees, minutes, seconds and a hemisphere index in elements 0 to
			// 3; degrees are padded to three digits and the others to two, so 7 shows as 007 and 5
			// as 05.
			long[] lat = LatLonFormat.toGMSArray(getArguments().getDouble("latitude"));
			long[] lon = LatLonFormat.toGMSArray(getArguments().getDouble("longitude"));
			latDegreesView.setText(String.format("%03d", lat[0]));
			latDegrees = String.format("%03d", lat[0]);
			latMinutesView.setText(String.format("%02d", lat[1]));
			latMinutes = String.format("%02d", lat[1]);
			latSecondsView.setText(String.format("%02d", lat[2]));
			latSeconds = String.format("%02d", lat[2]);
			lonDegreesView.setText(String.format("%03d", lon[0]));
			lonDegrees = String.format("%03d", lon[0]);
			lonMinutesView.setText(String.format("%02d", lon[1]));
			lonMinutes = String.format("%02d", lon[1]);
			lonSecondsView.setText(String.format("%02d", lon[2]));
			lonSeconds = String.format("%02d", lon[2]);
			latHemisphereView.setSelection((int) lat[3]);
			lonHemisphereView.setSelection((int) lon[3]);
    	}
    	// Edit mode: the stored row overrides any position from the arguments, and distance and
    	// bearing are recomputed from MY_LATITUDE and MY_LONGITUDE to the stored point; a missing
    	// key reads as 0.0 from the Bundle.
    	if (poiId > 0) {		// edit
    		Cursor cursor = getActivity().getContentResolver().query(
    				Uri.parse(IbcProvider.WAYPOINT_URI+"/"+poiId.toString()),
    				new String[] {BaseColumns._ID, "name", "stamp", "latitude", "longitude", "notes", "imagefile", "icon"},
    				null, null, null);
    		if (cursor != null) {
        		cursor.moveToFirst();
    			nameView.setText(cursor.getString(cursor.getColumnIndexOrThrow("name"))); 
    			notesView.setText(cursor.getString(cursor.getColumnIndexOrThrow("notes"))); 
    			double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
    			double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
    			String distance = FormatUtils.formatDistance(MapUtils.distanceBetween(getArguments().getDouble(MY_LATITUDE), getArguments().getDouble(MY_LONGITUDE), latitude, longitude), getArguments().getString(MEASURE_UNIT));
    			String bearing = FormatUtils.formatBearing(MapUtils.bearingBetween(getArguments().getDouble(MY_LATITUDE), getArguments().getDouble(MY_LONGITUDE), latitude, longitude));
    			positionView.setText(
        				LatLonFormat.toGM(latitude)+LatLonFormat.getLatitudeHemisphere(latitude)+" "+
                		LatLonFormat.toGM(longitude)+LatLonFormat.getLongitudeHemisphere(longitude)+" | "+
	       				distance+" | "+bearing 
        				);
     			// The stored value is shown unrounded, unlike the 7-decimal value used for a new
     			// marker.
     			latitudeView.setText(Double.toString(latitude)); 
     			longitudeView.setText(Double.toString(longitude)); 
				// Only the views are filled here; the padded DMS string fields are set only in the
				// new-point branch.
				long[] lat = LatLonFormat.toGMSArray(latitude);
				long[] lon = LatLonFormat.toGMSArray(longitude);
				latDegreesView.setText(String.format("%03d", lat[0]));
				latMinutesView.setText(String.format("%02d", lat[1]));
				latSecondsView.setText(String.format("%02d", lat[2]));
				lonDegreesView.setText(String.format("%03d", lon[0]));
				lonMinutesView.setText(String.format("%02d", lon[1]));
				lonSecondsView.setText(String.format("%02d", lon[2]));
				latHemisphereView.setSelection((int) lat[3]);
				lonHemisphereView.setSelection((int) lon[3]);
    			// A null or empty imagefile means no photo; otherwise the name is kept so savePoi
    			// writes it back and the preview is loaded, with a failed load only printed.
    			String imageName = cursor.getString(cursor.getColumnIndexOrThrow("imagefile"));
    			if (imageName != null && !imageName.equals("")) {
	    			currImageName = imageName;
	    			try {
						setImagePreview();
					} catch (IOException e) {
						e.printStackTrace();
					}
    			}
    			sharePointButton.setEnabled(true);
    			String icName = cursor.getString(cursor.getColumnIndexOrThrow("icon"));
    			if (icName != null && !icName.equals("")) {
	    			// Resolves the icon by drawable name in this package's resources and keeps the
	    			// name, so saving without picking a new icon keeps the stored one.
	    			markIconButton.setImageResource(getActivity().getResources().getIdentifier("ibc.mobile.itrip:drawable/" + icName, null, null));
	    			iconName = icName;
	    		}
    			cursor.close();
    		}
    		deleteButton.setVisibility(View.VISIBLE);
        	// When this point's id equals the currId argument, the stop button replaces the start
        	// button; otherwise the layout's own visibility is left unchanged.
        	if (getArguments().getInt("_id") == getArguments().getInt("currId")) {
        		navStartButton.setVisibility(View.GONE);
        		navStopButton.setVisibility(View.VISIBLE);
        	}
    	} else {		// new
    		// A photo named through setImageName before the view was built is previewed even
    		// though the point is not stored yet.
    		if (currImageName != null ) {
    			try {
					setImagePreview();
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    		deleteButton.setVisibility(View.GONE);
    		navStartButton.setVisibility(View.VISIBLE);
    		navStopButton.setVisibility(View.GONE);
    	}
    		
    	// Each DMS field's watcher receives the field that follows it plus this fragment as
    	// listener, chaining latitude degrees through longitude seconds and on to the name field.
    	latDegreesView.addTextChangedListener(new PositionWatcher(latMinutesView, this));
    	latMinutesView.addTextChangedListener(new PositionWatcher(latSecondsView, this));
    	latSecondsView.addTextChangedListener(new PositionWatcher(lonDegreesView, this));
    	// Longitude degrees replace the base watcher's onTextChanged with a bare call to
    	// onValueChanged.
    	lonDegreesView.addTextChangedListener(new PositionWatcher(lonMinutesView, this) {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				dmsListener.onValueChanged();
			}
    	});
    	lonMinutesView.addTextChangedListener(new PositionWatcher(lonSecondsView, this));
    	lonSecondsView.addTextChangedListener(new PositionWatcher(nameView, this));
    	// When a degrees field loses focus, non-empty text is reparsed and padded to three digits,
    	// so 7 becomes 007; empty text is left as is, and the setText also fires that field's text
    	// watcher.
    	latDegreesView.setOnFocusChangeListener(new PositionUnfocusListener(this) {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (!(((EditText) v).getText().toString().equals(""))) ((EditText) v).setText(String.format("%03d", Integer.parseInt(((EditText) v).getText().toString())));
					dgmListener.onDMSFocusChanged();
				}
			}});
    	// Minutes and seconds use the base focus listener with no padding override.
    	latMinutesView.setOnFocusChangeListener(new PositionUnfocusListener(this));
    	latSecondsView.setOnFocusChangeListener(new PositionUnfocusListener(this));
    	lonDegreesView.setOnFocusChangeListener(new PositionUnfocusListener(this) {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (!(((EditText) v).getText().toString().equals(""))) ((EditText) v).setText(String.format("%03d", Integer.parseInt(((EditText) v).getText().toString())));
					dgmListener.onDMSFocusChanged();
				}
			}});
    	lonMinutesView.setOnFocusChangeListener(new PositionUnfocusListener(this));
    	lonSecondsView.setOnFocusChangeListener(new PositionUnfocusListener(this));

		// Range filters cap each field: latitude degrees 0 to 89, longitude degrees 0 to 179,
		// minutes and seconds 0 to 59; the sign comes only from the hemisphere spinners.
		latDegreesView.setFilters(new InputFilter[] { new InputFilterMinMax("0", "89") });
		latMinutesView.setFilters(new InputFilter[] { new InputFilterMinMax("0", "59") });
		latSecondsView.setFilters(new InputFilter[] { new InputFilterMinMax("0", "59") });
		lonDegreesView.setFilters(new InputFilter[] { new InputFilterMinMax("0", "179") });
		lonMinutesView.setFilters(new InputFilter[] { new InputFilterMinMax("0", "59") });
		lonSecondsView.setFilters(new InputFilter[] { new InputFilterMinMax("0", "59") });

    	latHemisphereView.setOnItemSelectedListener(this);
    	lonHemisphereView.setOnItemSelectedListener(this);
    	// Window setup: no title bar, no dimming of the activity behind, keyboard hidden on open;
    	// the dialog is anchored bottom centre at the end of this method.
    	getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
 
    	// Save and delete write through the content provider and call the host before dismissing,
    	// and the dismiss then leads to onDismiss notifying the host.
    	saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	savePoi(poiId);
                dismiss();
            }
    	});
    	cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	dismiss();
            }
    	});
    	deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	deletePoi(poiId);
                dismiss();
            }
    	});
    	markIconButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mCallback != null) mCallback.onMarkerIconClick();
			}
    	});
    	// The navigation buttons swap only when a host is attached, so the visible button keeps
    	// matching what the host was last told.
    	navStartButton.setOnClickListener(new OnClickListener() {
    		 
        	@Override
        	public void onClick(View v) {
        		if (mCallback != null) { 	
        			mCallback.onMarkerNavStart(poiId);
	        		navStartButton.setVisibility(View.GONE);
	        		navStopButton.setVisibility(View.VISIBLE);
        		}
        	}
    	});
    	navStopButton.setOnClickListener(new OnClickListener() {
    		 
        	@Override
        	public void onClick(View v) {
        		if (mCallback != null) { 	
        			mCallback.onMarkerNavStop();
	        		navStartButton.setVisibility(View.VISIBLE);
	        		navStopButton.setVisibility(View.GONE);
        		}
        	}
    	});
    	markPhotoButton.setOnClickListener(new OnClickListener() {
    		 
        	@Override
        	public void onClick(View v) {
        		if (mCallback != null) mCallback.onMarkerPhotoTake(poiId);	
        	}
    	});
    	sharePointButton.setOnClickListener(new OnClickListener() {
    		 
        	@Override
        	public void onClick(View v) {
        		if (mCallback != null) mCallback.onMarkerPointShare(poiId);	
        	}
    	});
		getDialog().getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        return v;
    }

	/**
	 * Converts only when all six DMS fields are non-empty, so a partly typed position sends
	 * nothing. Each field is parsed as a long and passed with its spinner index to
	 * LatLonFormat.toDD; the header is cleared because its distance and bearing no longer apply,
	 * the rounded values replace the decimal fields that savePoi stores, and the host receives the
	 * new point.
	 */
	@Override
	public void onValueChanged()
	{
		if (!(TextUtils.isEmpty(latDegreesView.getText()) ||
				TextUtils.isEmpty(latMinutesView.getText()) ||
					TextUtils.isEmpty(latSecondsView.getText()) ||
					TextUtils.isEmpty(lonDegreesView.getText()) ||
						TextUtils.isEmpty(lonMinutesView.getText()) ||
						TextUtils.isEmpty(lonSecondsView.getText()))) {
				System.out.println("POSITION CALCULATING...");
				if (mCallback != null) {
					// lat-lon in degrees with decimal fraction
					Double lat = LatLonFormat.toDD(new long[] { Long.parseLong(latDegreesView.getText().toString()),
		    												Long.parseLong(latMinutesView.getText().toString()),
		    												Long.parseLong(latSecondsView.getText().toString()),
		    												latHemisphereView.getSelectedItemPosition()} );
					Double lng = LatLonFormat.toDD(new long[] { Long.parseLong(lonDegreesView.getText().toString()),
			    												Long.parseLong(lonMinutesView.getText().toString()),
			    												Long.parseLong(lonSecondsView.getText().toString()),
			    												lonHemisphereView.getSelectedItemPosition()} );
					positionView.setText("");
					latitudeView.setText(Double.toString(new BigDecimal(lat).setScale(7, BigDecimal.ROUND_HALF_UP).doubleValue()));
					longitudeView.setText(Double.toString(new BigDecimal(lng).setScale(7, BigDecimal.ROUND_HALF_UP).doubleValue()));
					mCallback.onMarkerChangedPosition(new LatLong(lat, lng));
				} 
		}
	}
	
	/**
	 * Does nothing, so leaving a DMS field has no effect beyond the degrees padding done by the
	 * focus handlers.
	 */
	@Override
	public void onDMSFocusChanged()
	{
	}

	/**
	 * Repeats the onValueChanged conversion when either hemisphere spinner changes, but only with
	 * all six fields filled and after two counted events. Trace: hemisChanged goes from 0 to 1 on
	 * the first such event and from 1 to 2 on the second, and only a third, such as the user
	 * switching N to S, sends a new position; events while any field is empty are not counted.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
	{
		Spinner spinner = (Spinner) parent;
		if (spinner.getId() == R.id.latHemisphereSpinner || spinner.getId() == R.id.lonHemisphereSpinner) {
			if (!(TextUtils.isEmpty(latDegreesView.getText()) ||
					TextUtils.isEmpty(latMinutesView.getText()) ||
						TextUtils.isEmpty(latSecondsView.getText()) ||
						TextUtils.isEmpty(lonDegreesView.getText()) ||
							TextUtils.isEmpty(lonMinutesView.getText()) ||
							TextUtils.isEmpty(lonSecondsView.getText()))) {
				// the first selections come from the initial setup, not from the user
				if (hemisChanged > 1) {
					System.out.println("POSITION CALCULATING...");
					if (mCallback != null) {
						// lat-lon in degrees with decimal fraction
						Double lat = LatLonFormat.toDD(new long[] { Long.parseLong(latDegreesView.getText().toString()),
			    												Long.parseLong(latMinutesView.getText().toString()),
			    												Long.parseLong(latSecondsView.getText().toString()),
			    												latHemisphereView.getSelectedItemPosition()} );
						Double lng = LatLonFormat.toDD(new long[] { Long.parseLong(lonDegreesView.getText().toString()),
				    												Long.parseLong(lonMinutesView.getText().toString()),
				    												Long.parseLong(lonSecondsView.getText().toString()),
				    												lonHemisphereView.getSelectedItemPosition()} );
						positionView.setText("");
						latitudeView.setText(Double.toString(new BigDecimal(lat).setScale(7, BigDecimal.ROUND_HALF_UP).doubleValue()));
						longitudeView.setText(Double.toString(new BigDecimal(lng).setScale(7, BigDecimal.ROUND_HALF_UP).doubleValue()));
						mCallback.onMarkerChangedPosition(new LatLong(lat, lng));
					} 
				} else hemisChanged++;
			}
		   	switch (spinner.getId()) {
				case R.id.latHemisphereSpinner:
			         break;
				case R.id.lonHemisphereSpinner:
			         break;
			   	default:
			         break;
	       	}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	/**
	 * Turns on this fragment's options menu contributions once the activity exists.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		System.out.println("ONACTIVITYCREATED MARKER DIALOG");
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}
		
	/**
	 * Removes the row's photo file, then the row, then tells the host. The file is
	 * PICTURES_FOLDER/name.jpg, the same path setImagePreview reads; a missing file is skipped and
	 * a failed delete is only printed, so the row is deleted either way.
	 */
	private void deletePoi(Integer poiId) {
		Cursor cursor = getActivity().getContentResolver().query(Uri.parse(IbcProvider.WAYPOINT_URI+"/"+poiId.toString()), new String[] {"imagefile"}, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			String imageName = cursor.getString(cursor.getColumnIndexOrThrow("imagefile"));
			System.out.println("IMAGENAME: "+imageName);
			if (imageName != null && !imageName.equals("")) {
		    	File photo = new File(Constants.PICTURES_FOLDER, imageName+".jpg");
		    	if (photo.exists()) {
		    		try {
		    			photo.delete();
		    		} catch (Exception e) {
		    			e.printStackTrace();
		    		}
		    	}
			}
		}
	    getActivity().getContentResolver().delete(Uri.parse(IbcProvider.WAYPOINT_URI+"/"+poiId), null, null);
	    mCallback.onMarkerDelete(poiId);
	}
	
	/**
	 * Builds one set of column values for both modes: the stamp is local time as yyyy-MM-dd
	 * HH:mm:ss, latitude and longitude come from the decimal text fields rather than the DMS
	 * fields, and imagefile is written only when a photo name is known, so an update without one
	 * leaves the stored column unchanged.
	 */
	private void savePoi(Integer poiId) {
		ContentValues values = new ContentValues();
		values.put("name", nameView.getText().toString());
		values.put("stamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		values.put("latitude", latitudeView.getText().toString());
		values.put("longitude", longitudeView.getText().toString());
		values.put("notes",  notesView.getText().toString());
		values.put("icon", iconName);
		if (currImageName != null) values.put("imagefile", currImageName);
    	if (poiId > 0) {		// edit
    		getActivity().getContentResolver().update(Uri.parse(IbcProvider.WAYPOINT_URI+"/"+poiId), values, null, null);
    		mCallback.onMarkerEdit(poiId);
    	} else {			// new
			// Only a new row gets showing set to 1, and an edit leaves that column as stored; the
			// host receives the URI that insert returns.
			values.put("showing", 1);
			Uri markerUri = getActivity().getContentResolver().insert(IbcProvider.WAYPOINT_URI, values);
		    mCallback.onMarkerInsert(markerUri);
    	}
	}
	
	/**
	 * Returns a new bitmap of the whole source rotated by angle degrees with filtering on;
	 * createBitmap sizes the result to the rotated bounds, so 90 degrees turns 320x240 into
	 * 240x320.
	 */
	public static Bitmap rotateImage(Bitmap source, float angle) {
	      Matrix matrix = new Matrix();
	      matrix.postRotate(angle);
	      return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}
	
	/**
	 * Loads PICTURES_FOLDER/name.jpg through BitmapUtils, scaled for a 320 by 240 preview, and
	 * shows it; it needs currImageName set and the views created.
	 */
	private void setImagePreview() throws IOException {
		Bitmap showBitmap = BitmapUtils.resizeBitmapAndRotate(Constants.PICTURES_FOLDER+"/"+currImageName+".jpg", 320, 240);
		photoPreView.setVisibility(View.VISIBLE);
		photoPreView.setImageBitmap(showBitmap);
	}

    /**
     * Records a newly taken photo: in edit mode the row's imagefile is updated at once, so the
     * photo stays linked even if the dialog is then cancelled, while for a new point the name
     * waits for savePoi.
     */
    public void setImageFile(String imageName) {
    	if (poiId != 0) {	// edit
    		ContentValues values = new ContentValues();
    		values.put("imagefile", imageName);
    		getActivity().getContentResolver().update(Uri.parse(IbcProvider.WAYPOINT_URI+"/"+poiId.toString()), values, null, null);
    	}
    	currImageName = imageName;
    	try {
			setImagePreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    public Integer getPoiId() {
    	return poiId;
    }

    public String getImageName() {
    	return currImageName;
    }

    /**
     * Sets the name without touching the database or the preview, unlike setImageFile;
     * onCreateView previews it for a new point.
     */
    public void setImageName(String imageName) {
    	currImageName = imageName;
    }

	@Override
	public void onIconDialogDismiss() {
		System.out.println("DIALOG DISMISSED");
	}

	@Override
	public void onIconSelect(IconModel icon) {
		 markIconButton.setImageDrawable(getActivity().getResources().getDrawable(icon.getImageId()));
		 iconName = icon.getText();
	}
}
