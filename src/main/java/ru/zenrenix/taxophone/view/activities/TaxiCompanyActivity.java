/*
 * Fills the taxi company screen once, in onCreate, from TaxiCompanyProvider. The name is set as
 * is; contact, phone and site go through showRow, so a null value hides that row. The contact
 * comes from the company info of the current group, and the tap handlers keep the phone and site
 * read at creation.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.managers.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.managers.company.models.CompanyInfo;
import ru.zenrenix.taxophone.utils.ClipboardHelper;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.helpers.ScreenHelper;

/**
 * The taxi company of the current group: its name, contact, phone and site. The phone is copied
 * (as the app does with phones), the site opens in the browser.
 */
public class TaxiCompanyActivity extends BaseActivity {

    /**
     * A plain intent with no extras: everything shown is read from the providers in onCreate.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, TaxiCompanyActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls below, which look up views in this layout.
        setContentView(R.layout.activity_taxi_company);

        ScreenHelper.setupTopBar(this, findViewById(R.id.top_bar_view), getString(R.string.activity_taxi_company_title));

        TaxiCompanyProvider provider = TaxiCompanyProvider.getInstance();

        TextView nameView = findViewById(R.id.taxi_company_name);
        nameView.setText(provider.getCompanyName());

        TextView contactView = findViewById(R.id.taxi_company_contact);
        CompanyInfo companyInfo = provider.getCompanyInfo(VtmGroupProvider.getInstance().getCurrentGroup());
        // A group with no company info, or info with no contact, gives null here, and showRow
        // hides the row.
        String contactName = companyInfo != null && companyInfo.getContact() != null
                ? companyInfo.getContact().getName()
                : null;
        showRow(contactView, contactName);

        TextView phoneView = findViewById(R.id.taxi_company_phone);
        String phone = provider.getPhone();
        showRow(phoneView, phone);
        // A row hidden as GONE takes no taps, so a tap copies a phone only when one is shown.
        phoneView.setOnClickListener(view -> copyPhone(phone));

        TextView siteView = findViewById(R.id.taxi_company_site);
        String url = provider.getInfoUrl();
        showRow(siteView, url);
        siteView.setOnClickListener(view -> ClipboardHelper.openUrl(this, url));
    }

    /**
     * An empty value hides its row.
     */
    private void showRow(TextView view, String text) {
        view.setText(text);
        // TextUtils.isEmpty is true for both null and "", so either gives GONE; a phone "" hides
        // its row.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Copies the phone read in onCreate, then confirms the copy with a short toast.
     */
    private void copyPhone(String phone) {
        ClipboardHelper.copy(this, phone);
        Toast.makeText(this, R.string.activity_taxi_company_phone_copied, Toast.LENGTH_SHORT).show();
    }
}
