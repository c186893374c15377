/*
 * A DialogFragment subclass that adds nothing to its base class.
 */
package ibc.mobile.itrip.dialogs;

import androidx.fragment.app.DialogFragment;

public class AboutDialogFragment extends DialogFragment 
{
}
