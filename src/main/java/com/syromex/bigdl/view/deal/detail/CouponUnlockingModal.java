/*
 * Bottom sheet offering two ways to unlock a coupon, QR and RAD. Tapping either option reports the
 * choice to the host context's listener and then closes the sheet.
 */
package com.syromex.bigdl.view.deal.detail;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syromex.bigdl.R;

public class CouponUnlockingModal extends BottomSheetDialogFragment {

    private OnUnlockingMethodSelectedListener listener;

    /**
     * The two choices, one for each tappable container in the layout.
     */
    public enum UnlockMethod {QR, RAD}

    public interface OnUnlockingMethodSelectedListener {
        void onMethodSelected(UnlockMethod method);
    }

    public static CouponUnlockingModal newInstance() {
        return new CouponUnlockingModal();
    }

    /**
     * The host context must implement OnUnlockingMethodSelectedListener; otherwise attaching fails
     * with a ClassCastException naming the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnUnlockingMethodSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnUnlockingMethodSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.coupon_unlocking_bottom_sheet, container, false);
        View qrContainer = view.findViewById(R.id.qr_option_container);
        View radContainer = view.findViewById(R.id.rad_option_container);

        // listener was set in onAttach, which runs before onCreateView, so it is available when an
        // option is tapped.
        qrContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMethodSelected(UnlockMethod.QR);
                dismiss();
            }
        });

        radContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMethodSelected(UnlockMethod.RAD);
                dismiss();
            }
        });

        return view;
    }
}
