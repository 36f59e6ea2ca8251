/*
 * Requests location, storage and contacts permissions through RxPermissions and shows a toast for
 * each denied one. The toast text depends on whether a rationale would be shown: denied now, or
 * set to never ask again. Each request method returns a Maybe holding only the last result, while
 * toasts run for every result as it passes. The requester is built in onCreate, so requests must
 * come after it.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.Manifest;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Maybe;
import ru.zenrenix.taxophone.R;

public class PermissionsActivity extends MenuActivity
{
    /**
     * Built in onCreate; a request made before then meets a null field.
     */
    private RxPermissions permissionRequester;

    /**
     * Toasts only for the two location permissions; any other name is ignored.
     */
    private void onLocationPermission(Permission permission) throws Exception {
        if (permission.name.equals(Manifest.permission.ACCESS_FINE_LOCATION) ||
                permission.name.equals(Manifest.permission.ACCESS_COARSE_LOCATION))
            showLocationPermissionToast(permission);
    }

    /**
     * Location names get the location toast, both storage names get the storage toast, and others
     * get none.
     */
    private void onLocationOrStoragePermission(Permission permission) throws Exception {
        if (permission.name.equals(Manifest.permission.ACCESS_FINE_LOCATION) ||
                permission.name.equals(Manifest.permission.ACCESS_COARSE_LOCATION))
            showLocationPermissionToast(permission);
        else if (permission.name.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                    permission.name.equals(Manifest.permission.READ_EXTERNAL_STORAGE))
            showStoragePermissionToast(permission);
    }

    /**
     * The combined boolean carries no rationale flag, so ActivityCompat is asked directly for
     * READ_CONTACTS.
     */
    private void showContactsPermissionToast(boolean granted) {
        if(!granted) {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS);
            Toast.makeText(this,
                    shouldShowRationale
                            ? getString(R.string.activity_permissions_contacts_denied, getString(R.string.app_name))
                            : getString(R.string.activity_permissions_contacts_never_ask_again, getString(R.string.app_name)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * requestEach emits one Permission per name. lastElement hands only the last one to the
     * subscriber, after every emission has gone through the toast step.
     */
    protected Maybe<Permission> requestLocationPermission() {
        return permissionRequester.requestEach(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                .doOnNext(this::onLocationPermission)
                .lastElement();
    }

    /**
     * Covers four permissions, so up to four toasts can appear for a single request.
     */
    protected Maybe<Permission> requestLocationAndStoragePermissions() {
        return permissionRequester.requestEach(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                .doOnNext(this::onLocationOrStoragePermission)
                .lastElement();
    }

    /**
     * Granted permissions show nothing; both messages are formatted with the app name.
     */
    protected void showLocationPermissionToast(Permission permission) {
        if(!permission.granted) {
            Toast.makeText(this,
                    permission.shouldShowRequestPermissionRationale
                            ? getString(R.string.activity_permissions_location_denied,
                            getString(R.string.app_name))
                            : getString(R.string.activity_permissions_location_never_ask_again,
                            getString(R.string.app_name)),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The requester is tied to this activity; it is created once per onCreate.
        permissionRequester = new RxPermissions(this);
    }

    /**
     * Same pattern as the location toast, using the storage strings.
     */
    protected void showStoragePermissionToast(Permission permission)
    {
        if(!permission.granted)
        {
            Toast.makeText(this,
                    permission.shouldShowRequestPermissionRationale
                            ? getString(R.string.activity_permissions_storage_denied,
                            getString(R.string.app_name))
                            : getString(R.string.activity_permissions_storage_never_ask_again,
                            getString(R.string.app_name)),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * request gives one boolean for the single permission; the toast step runs before lastElement
     * passes it on.
     */
    public Maybe<Boolean> requestContactsPermission() {
        return permissionRequester.request(Manifest.permission.READ_CONTACTS)
                .doOnNext(this::showContactsPermissionToast)
                .lastElement();
    }
}
