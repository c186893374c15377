package ibc.mobile.itrip;

import androidx.fragment.app.DialogFragment;

public class GpsModeDialogFragment extends DialogFragment
{
}
