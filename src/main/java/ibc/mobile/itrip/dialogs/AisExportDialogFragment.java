/*
 * Dialog that lets the user choose a start date and time and a window length, then writes the raw
 * AIS messages of one vessel seen in that window to a pair of files in the temp folder.
 * onCreateDialog fills the fields from the earliest stored stamp. onStart replaces the handlers of
 * the share and play buttons so that a failed export leaves the dialog open. Both buttons go
 * through exportAisLog, which stores the produced file name in exportedAis for the host's
 * callback. The hosting activity must implement OnAisExportListener, and the pickers write their
 * results back through updateDate and updateTime.
 */
package ibc.mobile.itrip.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import ibc.mobile.itrip.R;
import ibc.mobile.itrip.database.IbcProvider;
import ibc.mobile.itrip.utils.Constants;
import ibc.mobile.itrip.utils.Validation;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AisExportDialogFragment extends DialogFragment
{
	/**
	 * Stays 0 when no first stamp can be read; the date picker receives this value as its starting
	 * point.
	 */
	private long iniMillis        = 0;			//First AIS stamp millis
	private EditText fromDateView = null;		//From date view
	private EditText fromTimeView = null;		//From time view
	private RadioGroup exportIntervalRadio = null;	//AIS interval group radios
	private OnAisExportListener mCallback;
	/**
	 * Holds only the .ais file name, without its folder, as set by exportAisLog.
	 */
	private String exportedAis    = "";
	
	//AIS export callback
    public interface OnAisExportListener 
    {
        public void onAisShare(String fileName);
        public void onAisPlay(String fileName);
        public void onAisExportFailed(String message);
    }
	
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);  
        try
        {         	 
        	//Bind OnAisExport callback
			mCallback = (OnAisExportListener) activity;        
        }
        catch (ClassCastException e) 
        {
        	// Replaces the cast failure with a message that names the interface the host is
        	// missing.
        	throw new ClassCastException(activity.toString() + " must implement OnAisExportListener");
        }
    }
	
	@Override
	public void onDetach()
	{
		super.onDetach();  
    	// Dropped so the fragment does not keep a reference to the activity after detach.
    	mCallback = null;		
	}
	
	//Prepare a new instance of AisExportDialogFragment
    public static AisExportDialogFragment newInstance() 
    {
    	// No arguments bundle is set; every field is filled from the database when the dialog is
    	// created.
    	AisExportDialogFragment frag = new AisExportDialogFragment();
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate the layout for the dialog
        View layout = inflater.inflate(R.layout.fragment_dialog_export_ais, null);
        
        //Initialize views
        fromDateView      = (EditText) layout.findViewById(R.id.fromDateView);
        fromTimeView      = (EditText) layout.findViewById(R.id.fromTimeView);
    	exportIntervalRadio = (RadioGroup) layout.findViewById(R.id.exportIntervalRadio);
    	
    	//Initialize date and time fields
    	Cursor cursor=getActivity().getContentResolver().query(IbcProvider.AISRAW_URI,new String[] {"MIN(stamp) as stamp"},null,null,null);
		if(cursor!=null)
		{
			cursor.moveToFirst();
			try
			{
			    // Stamps are stored as "yyyy-MM-dd HH:mm:ss" text. This fixed-width form sorts in
			    // time order, which the BETWEEN filters in exportAisLog rely on.
			    Date firstAis=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cursor.getString(cursor.getColumnIndexOrThrow("stamp")));
			    // The display formats must match the "dd/MM/yyyyHH:mm" pattern that the button
			    // handlers parse after joining the two fields.
			    fromDateView.setText(new SimpleDateFormat("dd/MM/yyyy").format(firstAis));
	            fromTimeView.setText(new SimpleDateFormat("HH:mm").format(firstAis));
	            Calendar calAux = Calendar.getInstance();
	            calAux.setTime(firstAis);
	            iniMillis = calAux.getTimeInMillis();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			cursor.close();
		}
		
        //Set field onclick events
        View.OnClickListener datePickerShow = new View.OnClickListener() 
    	{
            @Override
    		public void onClick(View v) 
            {
            	//Show Android based date picker
            	DialogFragment newFragment = DatePickerDialogFragment.newInstance(iniMillis);
            	newFragment.show(getActivity().getSupportFragmentManager(), "fragment_date_picker_dialog");
    		}
    	};
    	fromDateView.setOnClickListener(datePickerShow);
    	
        View.OnClickListener timePickerShow = new View.OnClickListener() 
    	{
            @Override
    		public void onClick(View v) 
            {
            	//Show Android based time picker
            	DialogFragment newFragment = new TimePickerDialogFragment();
            	newFragment.show(getActivity().getSupportFragmentManager(), "fragment_time_picker_dialog");
    		}
    	};
    	fromTimeView.setOnClickListener(timePickerShow);    	
        
        //Build the dialog (requires custom layout)
    	final AlertDialog dialog = new AlertDialog.Builder(getActivity())
    		.setView(layout)
    		.setIcon(R.drawable.ais_log_file)
    		.setTitle(getActivity().getResources().getString(R.string.title_dialog_export_ais))    		    		
    		.setPositiveButton(getResources().getString(R.string.button_export_share), new DialogInterface.OnClickListener() 
    		{           
    			// A placeholder: AlertDialog's own handlers dismiss the dialog, so the real
    			// handler is set on the button view in onStart.
    			public void onClick(DialogInterface dist, int id) 
    			{
    				//Never reached - overridden in onStart to avoid auto dismiss
    			}
    		})
    		.setNegativeButton(getResources().getString(R.string.button_export_play), new DialogInterface.OnClickListener() 
    		{           
    			// A placeholder as well, replaced in onStart for the same reason.
    			public void onClick(DialogInterface dist, int id) 
    			{
    				
    			}
    		})
    		.setNeutralButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() 
    		{
    			public void onClick(DialogInterface dialog, int id) 
    			{
    				dialog.dismiss();
    			}
    		})    		
    		.create();
    	// The buttons are coloured on show because getButton returns null until the dialog has
    	// been shown.
    	dialog.setOnShowListener(dialogInterface ->
		{
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(requireContext(),android.R.color.holo_blue_dark));
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(requireContext(),android.R.color.holo_blue_dark));
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(requireContext(),android.R.color.holo_blue_dark));
		});
    	return dialog;
	}
    
    @Override
    public void onStart()
    {
        super.onStart();    		
    	//Avoid auto dismiss by overriding button
    	final AlertDialog dialog = (AlertDialog)getDialog();
        if(dialog != null) 
        {
        	//Override positive button
            Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                	//Check for empty fields
            		new Validation();
            		// If either field is empty the click does nothing, and the dialog stays open.
            		if(Validation.hasText(fromDateView))
            		{
            			if(Validation.hasText(fromTimeView))
            			{
                           	//Parse date and time
                	        try
                	        {
                	            // The date text and the time text are joined with no separator, so
                	            // the pattern has none between yyyy and HH; text the pattern
                	            // cannot read throws and is caught below.
                	            Date fromDate=new SimpleDateFormat("dd/MM/yyyyHH:mm").parse(fromDateView.getText().toString()+fromTimeView.getText().toString());
                	        	
                	            // 30 minutes is kept when no radio button is checked or the
                	            // checked id matches none of the four.
                	            int interval = 30;
                	            if(exportIntervalRadio.getCheckedRadioButtonId() == R.id.int15Radio)
                	            {
                	            	interval = 15;
                	            }
                	            else if(exportIntervalRadio.getCheckedRadioButtonId() == R.id.int30Radio)
                	            {
                	            	interval = 30;
                	            }
                	            else if(exportIntervalRadio.getCheckedRadioButtonId() == R.id.int45Radio)
                	            {
                	            	interval = 45;
                	            }
                	            else if(exportIntervalRadio.getCheckedRadioButtonId() == R.id.int60Radio)
                	            {
                	            	interval = 60;
                	            }
                	            
                	            // A false result, or an exception from parsing or export, leaves
                	            // the dialog open for another try.
                	            if(exportAisLog(fromDate,interval))
                	            {
		            				dialog.dismiss();
		            		        // Dismisses first, then passes the file name that exportAisLog
		            		        // has just stored.
		            		        mCallback.onAisShare(exportedAis);
                	            }
                            }
                            catch(Exception e)
                            {
                            	e.printStackTrace();
                            }	    		        
            			}
            		}
                }
            });
            //Override negative button
            Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
            // Same flow as the positive button, except that success calls onAisPlay.
            negativeButton.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                	//Check for empty fields
            		new Validation();
            		if(Validation.hasText(fromDateView))
            		{
            			if(Validation.hasText(fromTimeView))
            			{
                           	//Parse date and time
                	        try
                	        {
                	            Date fromDate=new SimpleDateFormat("dd/MM/yyyyHH:mm").parse(fromDateView.getText().toString()+fromTimeView.getText().toString());

                	            int interval = 30;
                	            if(exportIntervalRadio.getCheckedRadioButtonId() == R.id.int15Radio)
                	            {
                	            	interval = 15;
                	            }
                	            else if(exportIntervalRadio.getCheckedRadioButtonId() == R.id.int30Radio)
                	            {
                	            	interval = 30;
                	            }
                	            else if(exportIntervalRadio.getCheckedRadioButtonId() == R.id.int45Radio)
                	            {
                	            	interval = 45;
                	            }
                	            else if(exportIntervalRadio.getCheckedRadioButtonId() == R.id.int60Radio)
                	            {
                	            	interval = 60;
                	            }
                	            
                	            // On failure the dialog stays open, as with the share button.
                	            if(exportAisLog(fromDate,interval))
                	            {
		            				dialog.dismiss();
		            		        mCallback.onAisPlay(exportedAis);
                	            }
                            }
                            catch(Exception e)
                            {
                            	e.printStackTrace();
                            }	    		        
            			}
            		}
                }
            });           
        }
    }
    
    //Update date from outer classes
    public void updateDate(int year, int month, int day) 
    {
    	// The month is written as received, and each part is zero-padded to match the "dd/MM/yyyy"
    	// display form: a day of 7 becomes "07".
    	fromDateView.setText(String.format("%02d",day)+"/"+String.format("%02d",month)+"/"+year);
    }
    
    //Update time from outer classes
    public void updateTime(int hourOfDay, int time) 
    {
    	// The second argument is written as the minutes part, padded to two digits, giving the
    	// "HH:mm" form.
    	fromTimeView.setText(String.format("%02d",hourOfDay)+":"+String.format("%02d",time));
    }   
    
    //Export AIS log from the given interval
    private boolean exportAisLog(Date from,int interval)
    {
    	boolean exported=false;
    	
    	//Extract both limits for the export period
        Calendar calFrom=Calendar.getInstance();
        calFrom.setTime(from);
        // The window runs from the chosen time to interval minutes later: 14:30 with 45 gives
        // 15:15.
        calFrom.add(Calendar.MINUTE,interval);
    	
        Date to=calFrom.getTime();
        // Both limits use the stored stamp format so the text comparison in BETWEEN works. BETWEEN
        // includes both ends.
        String interLimits[] = new String[]{new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(from),new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(to)};

        //Obtain mmsi from the given interval
	    Cursor cursorMmsi=getActivity().getContentResolver().query(IbcProvider.AISRAW_URI,new String[] {"mmsi"},"mmsi IS NOT NULL AND stamp BETWEEN ? AND ?",interLimits,"stamp LIMIT 1");
	    if(cursorMmsi!=null)
	    {
		    cursorMmsi.moveToFirst();
		    String mmsi = null;		    
		    // No row means no MMSI in the window: an error dialog is shown below and the method
		    // returns false.
		    if(cursorMmsi.getCount()>0)
		    {
		    	mmsi = cursorMmsi.getString(cursorMmsi.getColumnIndexOrThrow("mmsi"));
			    //Obtain name from the given interval and MMSI
			    Cursor cursorName=getActivity().getContentResolver().query(IbcProvider.AISRAW_URI,new String[] {"vessel_name"},"vessel_name IS NOT NULL AND mmsi = ? AND stamp BETWEEN ? AND ?",new String[]{mmsi,interLimits[0],interLimits[1]},"stamp LIMIT 1");
				String name = null;
			    if(cursorName!=null)
			    {
			    	cursorName.moveToFirst();
	            	//Obtain vessel name if any
					if(cursorName.getCount()>0)
		            {
						name = cursorName.getString(cursorName.getColumnIndexOrThrow("vessel_name"));
		            }
					cursorName.close();
			    }
			    //Get AIS messages
			    Cursor cursor=getActivity().getContentResolver().query(IbcProvider.AISRAW_URI,new String[] {"message","stamp"},"mmsi = ? AND stamp BETWEEN ? AND ?",new String[]{mmsi,interLimits[0],interLimits[1]},"stamp");		    
			    if(cursor!=null)
			    {
			    	cursor.moveToFirst();

			    	//Write AIS log
					String stamp = "nulldate";
					try
					{
						Date aisDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cursor.getString(cursor.getColumnIndexOrThrow("stamp")));
						stamp = new SimpleDateFormat("ddMMyyyyHHmm").format(aisDate);
					}
					catch(Exception e)
	    		    {
	    		    	e.printStackTrace();
	    		    }
					// For example, MMSI "123" with name "SEA STAR" gives "123_SEA_STAR_" followed
					// by the ddMMyyyyHHmm stamp; "NN" stands in when no name was found.
					String baseName=toFileNamePart(mmsi)+"_"+(name!=null?toFileNamePart(name):"NN")+"_"+stamp;
					File logFile=new File(Constants.TMP_FOLDER,baseName+".ais");
					File timFile=new File(Constants.TMP_FOLDER,baseName+".tim");
					// Both files are created only when the .ais file is absent; the FileWriters
					// below create or truncate them in any case.
					if(!logFile.exists())
					{
						try
						{
							logFile.createNewFile();
							timFile.createNewFile();
						}
						catch(Exception e)
					    {
					    	e.printStackTrace();
					    }
					}
					
		            // Set before writing, so it holds the name even if writing fails; the callers
		            // use it only when the method returns true.
		            exportedAis=logFile.getName();		            

					// Both writers start the files afresh, so exporting again to an existing
					// base name replaces the earlier lines.
		            try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile));
						 BufferedWriter tim = new BufferedWriter(new FileWriter(timFile)))
		            {
						// Writes one CRLF-ended line per row to each file, so line n of the .tim
						// file holds the stamp of message line n in the .ais file.
						while(!cursor.isAfterLast())
						{
							buf.append(cursor.getString(cursor.getColumnIndexOrThrow("message")));
							buf.append("\r\n");
							
							tim.append(cursor.getString(cursor.getColumnIndexOrThrow("stamp")));
							tim.append("\r\n");
							
							cursor.moveToNext();
						}
						// Closing explicitly inside try-with-resources is harmless, because
						// closing a BufferedWriter a second time has no effect.
						buf.close();
						tim.close();
						
				        // Reached only when every line was written and both files closed without
				        // an exception.
				        exported=true;

		            }
		            catch(Exception e)
				    {
				    	e.printStackTrace();
				    }
		            cursor.close();
			    }
		    }
		    else
		    {
				// The user is told that the window holds no data, and the export dialog stays
				// open.
				DialogFragment errorExportFragment = MessageDialogFragment.newInstance(getActivity().getResources().getString(R.string.title_dialog_export_ais), getActivity().getResources().getString(R.string.label_no_interval_data));			
		    	errorExportFragment.show(getActivity().getSupportFragmentManager(), "fragment_error_dialog");
		    }
		    cursorMmsi.close();
	    }
	    // Also false when a query returns a null cursor or the write fails.
	    return exported;
    }

    //Turn a text value into a single file name component
    private static String toFileNamePart(String value)
    {
    	// Spaces, slashes and backslashes become underscores, and other characters are kept, so
    	// "A/B C" gives "A_B_C".
    	return value.replace(' ','_').replace('/','_').replace('\\','_');
    }
}
