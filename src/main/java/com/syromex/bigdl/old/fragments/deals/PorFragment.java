/*
 * Computes a POR percentage and a cash figure from four entered values: retail price, case size,
 * case cost and VAT. A seek bar then lets the user move the POR and see the matching retail price.
 * Pressing calculate reads and validates the fields into rp, cs, cc and vat. The seek bar works
 * from those stored values, and an edit that no longer matches them disables the bar until the
 * next calculate. While the fragment is resumed, a runnable asks AdvertData for the next advert;
 * each NextAdvertEvent loads the advert image, links it, and schedules the next rotation.
 */
package com.syromex.bigdl.old.fragments.deals;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.core.view.views.FormEditTextCompat;
import com.syromex.bigdl.data.adverts.AdvertData;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.pgssoft.gimbus.Subscribe;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FocusChange;
import org.androidannotations.annotations.SeekBarProgressChange;
import org.androidannotations.annotations.SeekBarTouchStop;
import org.androidannotations.annotations.TextChange;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_por)
public class PorFragment extends BaseFragment
{
	private static final int ADVERTS_CHANGE_SEC = 8;

	@Bean
	protected AnalyticsData analyticsData;
	@Bean
	protected AdvertData advertData;

	@ViewById(R.id.retail_price_text)
	protected TextView retailPriceText;
	@ViewById(R.id.por_text)
	protected TextView porText;
	@ViewById(R.id.cash_por_text)
	protected TextView cashPorText;
	@ViewById(R.id.adjust_por_seekbar)
	protected SeekBar porSeekBar;
	@ViewById(R.id.calculate_button)
	protected Button calculateButton;
	@ViewById(R.id.adjust_por_label)
	protected TextView adjustPorLabel;
	@ViewById(R.id.calcualted_por_container)
	protected View porContainer;
	@ViewById(R.id.advert_image)
	protected ImageView advertImage;

	@ViewById(R.id.vat_edit)
	protected FormEditTextCompat vatEdit;
	@ViewById(R.id.target_retail_edit)
	protected FormEditTextCompat targetRetailEdit;
	@ViewById(R.id.case_size_edit)
	protected FormEditTextCompat caseSizeEdit;
	@ViewById(R.id.case_cost_edit)
	protected FormEditTextCompat caseCostEdit;

	/**
	 * These are the values from the last readInput. The seek bar and the text-change check compare
	 * against them, not against the live field text.
	 */
	private       float          rp, cs, cc, vat;
    /**
     * fdp and frp reformat field text when focus is lost, while fgbp and fpor format results with
     * fixed decimals. For example, 3.5 becomes £3.50 in fgbp but £3.5 in frp.
     */
    private final DecimalFormat  fdp           = new DecimalFormat("#.##'%'");
    private final DecimalFormat  frp           = new DecimalFormat("£#.##");
    private final DecimalFormat  fgbp          = new DecimalFormat("£0.00");
    private final DecimalFormat  fpor          = new DecimalFormat("0.0'%'");

	@AfterViews
	protected void afterViews()
	{
		// HALF_UP replaces DecimalFormat's default HALF_EVEN. For example, 2.125 formats as £2.13
		// rather than £2.12.
		fdp.setRoundingMode(RoundingMode.HALF_UP);
		frp.setRoundingMode(RoundingMode.HALF_UP);
		fgbp.setRoundingMode(RoundingMode.HALF_UP);
		fpor.setRoundingMode(RoundingMode.HALF_UP);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Posting at once fetches the first advert. Every later rotation is scheduled from
		// onNextAdvertEvent.
		uiThread().post(rotateAdvertRunnable);
	}

	@Override
	public void onPause() {
		// Removing the pending callback stops rotation while paused. onResume starts it again.
		uiThread().removeCallbacks(rotateAdvertRunnable);
		super.onPause();
	}

    Runnable rotateAdvertRunnable = new Runnable() {
        @Override
        public void run() {
            advertData.updateAndEmitNext();
        }
    };

    @Subscribe
    void onNextAdvertEvent(final AdvertData.NextAdvertEvent event) {
        // When the fragment is not added, no further rotation is posted here, so the cycle stops
        // until onResume posts the runnable again.
        if (isAdded()) {
			BDVolley.getImageLoader().get(event.imageUrl,
                ImageLoader.getImageListener(advertImage, R.drawable.white_cursor, R.drawable.white_cursor));
            advertImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tools.openInternalWebBrowser(getActivity(), Uri.parse(event.targetUrl), false);
                }
            });
            // ADVERTS_CHANGE_SEC is converted to milliseconds, giving an 8000 ms delay.
            uiThread().postDelayed(rotateAdvertRunnable, TimeUnit.SECONDS.toMillis(ADVERTS_CHANGE_SEC));
        }
    }

	@Click(R.id.calculate_button)
	protected void onCalculateClick()
	{
		float POR;
		float checkedPrice;

		this.readInput();
		if (this.validateInput())
		{
			this.porSeekBar.setEnabled(true);
			POR = CalculatePOR(this.rp, this.cs, this.cc, this.vat);
			// NaN comes from 0/0, for example retail price 0 and case cost 0. It is shown as 0.0%.
			if (Float.isNaN(POR))	POR = 0;
			this.porContainer.setVisibility(  View.VISIBLE);
			this.adjustPorLabel.setVisibility(View.VISIBLE);
			this.porSeekBar.setVisibility(    View.VISIBLE);
			// The seek bar holds POR in tenths, and the cast truncates: 25.37 becomes 253.
			this.porSeekBar.setProgress(      (int)(POR*10));
			this.porText.setText(             this.fpor.format(POR));
			// When case cost is 0, both the retail price and the cash figure are computed from a
			// price of 0, so both show £0.00.
			checkedPrice = (this.cc != 0f) ? this.rp : 0f;
			this.cashPorText.setText(         this.fgbp.format(calculateCashPor(checkedPrice, this.cs, this.cc, this.vat)));
			this.retailPriceText.setText(     this.fgbp.format(checkedPrice));
			this.calculateButton.setText(     this.getString(R.string.recalculate));

			Tools.hideSoftKeyboard(this.getActivity());
			// Clearing focus from the focused field fires onFocusLostFormat, which reformats that
			// field.
			if (this.vatEdit.hasFocus())
				this.vatEdit.clearFocus();
			else if (this.targetRetailEdit.hasFocus())
				this.targetRetailEdit.clearFocus();
			else if (this.caseSizeEdit.hasFocus())
				this.caseSizeEdit.clearFocus();
			else if (this.caseCostEdit.hasFocus())
				this.caseCostEdit.clearFocus();
		}
	}

	@SeekBarTouchStop(R.id.adjust_por_seekbar)
	protected void onPorTouchStop(SeekBar distanceSeek)
	{
	}

	@SeekBarProgressChange(R.id.adjust_por_seekbar)
	protected void onPorSeek(SeekBar seekBar, int progress)
	{
		float p;
		// Progress is in tenths. 100% is replaced by 99.99 because CalculateRetailPrice divides by
		// POR - 100.
		float normProgress = progress / 10f;
		double price,
			   cashPor;

		if (normProgress == 100f)
		{
			p = 99.99f;
		}
		else
		{
			p = normProgress;
			// The value goes through Float.toString so the decimal digits are truncated as
			// printed. new BigDecimal(25.3f) is slightly below 25.3 and would truncate to 25.2.
			p = new BigDecimal(Float.toString(p)).setScale(1, BigDecimal.ROUND_DOWN).floatValue();

		}
		price = CalculateRetailPrice(  p, this.cs, this.cc, this.vat);
		// A case size of 0 makes the divisor zero. The result is NaN when the numerator is also
		// zero, and that case is shown as £0.00. Otherwise the result is infinite, and that value
		// is also shown as the cash figure.
		if (Double.isNaN(price))
		{
			price = 0;
			cashPor = 0;
		}
		else if (Double.isInfinite(price))
		{
			cashPor = price;
		}
		else
		{
			// The cash figure uses the price rounded to pence, the same figure the user sees.
			cashPor = calculateCashPor(new BigDecimal(price).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue(), this.cs, this.cc, this.vat);
		}
		this.retailPriceText.setText(this.fgbp.format(price));
		// The text shows the truncated progress, so the top position still reads 100.0% even
		// though 99.99 was used for the price.
		this.porText.setText(        this.fpor.format(new BigDecimal(Float.toString(normProgress)).setScale(1, BigDecimal.ROUND_DOWN).floatValue()));
		this.cashPorText.setText(    this.fgbp.format(cashPor));
	}

	@TextChange({R.id.case_cost_edit, R.id.case_size_edit, R.id.target_retail_edit, R.id.vat_edit})
	protected void inputTextChange(TextView tv, CharSequence s)
	{
		boolean shouldLockSeekBar = false;
		float   value = 0;

		try
		{
			// Empty or unparsable text leaves value at 0.
			value = Float.parseFloat(StripPercentPound(s.toString().replace(",", ".")));
		}
		catch (NumberFormatException e){}

		switch (tv.getId())
		{
		case R.id.case_cost_edit:
			// The seek bar is locked once a field differs from the value used at the last
			// calculate. Stored prices are rounded to two decimals before comparing, to match
			// their formatted text.
			if (value != new BigDecimal(this.cc).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue())	shouldLockSeekBar = true;
			break;
		case R.id.case_size_edit:
			if (value != this.cs)																		shouldLockSeekBar = true;
			break;
		case R.id.target_retail_edit:
			if (value != new BigDecimal(this.rp).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue())	shouldLockSeekBar = true;
			break;
		case R.id.vat_edit:
			// No lock happens when a stored out-of-range VAT now shows as the 0 or 100 that
			// onFocusLostFormat clamped it to. For example, a stored vat of -5 with the field
			// reset to 0% does not lock.
			if (value != new BigDecimal(this.vat).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue() &&
			   !((this.vat <   0f) && (value ==   0f)) &&
			   !((this.vat > 100f) && (value == 100f)))																					shouldLockSeekBar = true;
			break;
		}
		if (shouldLockSeekBar)	this.porSeekBar.setEnabled(false);
	}

	@FocusChange({R.id.case_cost_edit, R.id.target_retail_edit, R.id.vat_edit})
	protected void onFocusLostFormat(View view, boolean focus)
	{
		EditText edit  = (EditText)view;
		float    value = 0f;

		// Gaining focus strips the £ or % so the user edits a bare number. Losing focus reformats
		// non-empty text. Case size is not in this handler's list, so it is never reformatted.
		if (focus) {
			edit.setText(StripPercentPound(edit.getText().toString().replace(",",".")));
		} else {
			if (!TextUtils.isEmpty(edit.getText())) {
				try {
					// The text needs no stripping here because it was already stripped when focus
					// was gained. Unparsable text formats as 0.
					value = Float.parseFloat(edit.getText().toString().replace(",", "."));
				}
				catch (NumberFormatException e){}

				switch (view.getId()) {
					case R.id.case_cost_edit:
					case R.id.target_retail_edit:
						edit.setText(frp.format(value));
						break;
					case R.id.vat_edit:
						// VAT is clamped to 0 through 100 in the text only. The stored vat changes
						// on the next readInput.
						if (value < 0)
							value = 0;
						else if (value > 100f)
							value = 100f;
						edit.setText(fdp.format(value));
						break;
				}
			}
		}
	}

	private void readInput()
	{
		this.rp  = ReadEditTextFloat(this.targetRetailEdit, 0f);
		this.cs  = ReadEditTextFloat(this.caseSizeEdit,     0f);
		this.cc  = ReadEditTextFloat(this.caseCostEdit,     0f);
		this.vat = ReadEditTextFloat(this.vatEdit,          0f);
	}

	private boolean validateInput()
	{
		boolean isValid;

		// These four calls run every field's check whatever the outcome. The chain below stops at
		// the first failing field and supplies the result.
		this.caseCostEdit.testValidity();
		this.caseSizeEdit.testValidity();
		this.targetRetailEdit.testValidity();
		this.vatEdit.testValidity();

		isValid = this.caseCostEdit.testValidity() &&
				  this.caseSizeEdit.testValidity() &&
				  this.targetRetailEdit.testValidity() &&
				  this.vatEdit.testValidity();
		return	isValid;
	}

	public static float ReadEditTextFloat(EditText text, float defaultValue)
	{
    	String stringValue;
		float  result;

		try	{
			// A comma is read as a decimal point, so "1,5" reads as 1.5. Empty text fails to parse
			// and returns defaultValue.
			stringValue = StripPercentPound(text.getText().toString().replace(",","."));
			result = Float.parseFloat(stringValue);
		}
		catch (NumberFormatException e) {
			result = defaultValue;
		}

    	return 	result;
	}

	private static String StripPercentPound(String str)
	{
		// Only one marker is removed, and a leading £ takes precedence: "£5%" becomes "5%".
		if (str.startsWith("£"))
			return	str.substring(1);
		else
			if (str.endsWith("%"))
				return	str.substring(0, str.length()-1);
		return 	str;
	}

	public static float CalculatePOR(float retailPrice, float caseSize, float caseCost, float vat)
	{
		// The net value is price × size / (1 + vat/100), and POR is net value minus cost as a
		// percentage of net value. For price 1.20, size 10 and vat 20, the net value is 10; a cost
		// of 7.5 gives 25.
		return 	(retailPrice * caseSize / (1 + (vat / 100)) - caseCost) /
			   (retailPrice * caseSize / (1 + (vat / 100))) * 100;
	}

	public static double CalculateRetailPrice(float POR, float caseSize, float caseCost, float vat)
	{
		// This solves CalculatePOR for price: POR 25, cost 7.5, vat 20 and size 10 give -900 /
		// -750 = 1.2.
		return 	-1 * (caseCost * (vat + 100)) / ((POR - 100) * caseSize);
	}

	public static double calculateCashPor(float retailPrice, float caseSize, float caseCost, float vat)
	{
		// This is the net value minus case cost. With the same inputs, 10 - 7.5 = 2.5, shown as
		// £2.50.
		return 	(retailPrice * caseSize / (1 + (vat / 100)) - caseCost);
	}
}
