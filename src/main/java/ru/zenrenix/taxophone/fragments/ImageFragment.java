/*
 * Shows one image page: a content image drawn over a background image, both loaded with Glide at a
 * fixed square size, with a progress bar that is hidden once the content image loads or fails.
 * newInstance stores a page index and the image type in the arguments. onCreate reads them and
 * turns them into content and background URLs through GuidesProvider. onViewCreated binds the
 * views and starts both loads, so the URLs must already be set by onCreate, which the fragment
 * lifecycle runs first. Each load reads a local file when GuidesProvider reports one; otherwise it
 * loads from the URL with a local preview as a thumbnail.
 */
package ru.zenrenix.taxophone.fragments;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.domain.guides.GuidesProvider;
import ru.zenrenix.taxophone.fragments.base.BaseFragment;
import ru.zenrenix.taxophone.utils.ScreenUtils;

public class ImageFragment extends BaseFragment {

    /**
     * Both dimensions come from the same getImageSize call, so every request is resized to a
     * square; the value is computed once, when the class is first loaded.
     */
    private static final int overrideWidth = ScreenUtils.getImageSize();
    private static final int overrideHeight = ScreenUtils.getImageSize();
    private static final String ARGS_PAGE = "IMAGE_FRAGMENT_ARGS_PAGE";
    /**
     * These ids are only switch keys inside onCreate; the arguments carry the string constants
     * below.
     */
    private static final int IMAGE_TYPE_GUIDES_ID = 1;
    private static final int IMAGE_TYPE_DISCOUNTS_ID = 0;
    private static final String ARGS_TYPE = "IMAGE_FRAGMENT_ARGS_TYPE";
    private static final String IMAGE_TYPE_DISCOUNTS = "IMAGE_TYPE_DISCOUNTS";
    private static final String IMAGE_TYPE_GUIDES = "IMAGE_TYPE_GUIDES";
    private ProgressBar progressBar;
    private ImageView backgroundImage;
    private ImageView contentImage;
    private int page;
    private String contentUrl;
    private String backgroundUrl;
    private String imageType;

    /**
     * Always stores IMAGE_TYPE_GUIDES, so a fragment built here shows the guide image for the
     * given page over the guides background.
     */
    public static ImageFragment newInstance(int page) {
        ImageFragment imageFragment = new ImageFragment();

        Bundle args = new Bundle();
        args.putInt(ARGS_PAGE, page);
        args.putString(ARGS_TYPE, IMAGE_TYPE_GUIDES);
        imageFragment.setArguments(args);

        return imageFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_image, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        backgroundImage = view.findViewById(R.id.image_background);
        contentImage = view.findViewById(R.id.image_content);

        progressBar = view.findViewById(R.id.download_progress);
        loadImages();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            page = getArguments().getInt(ARGS_PAGE, 0);
            imageType = getArguments().getString(ARGS_TYPE, IMAGE_TYPE_GUIDES);
        }

        // The string type maps to an id, and any unknown string falls back to guides. For example,
        // "IMAGE_TYPE_DISCOUNTS" gives 0 and the discount URLs, while any other value gives 1 and
        // the guide image for the page.
        int imageTypeId = IMAGE_TYPE_DISCOUNTS_ID;
        switch (imageType) {
            case IMAGE_TYPE_DISCOUNTS:
                imageTypeId = IMAGE_TYPE_DISCOUNTS_ID;
                break;
            case IMAGE_TYPE_GUIDES:
                imageTypeId = IMAGE_TYPE_GUIDES_ID;
                break;
            default:
                imageTypeId = IMAGE_TYPE_GUIDES_ID;
                break;
        }

        switch (imageTypeId) {
            case IMAGE_TYPE_DISCOUNTS_ID:
                contentUrl = GuidesProvider.getInstance().getDiscountsImageUrl();
                backgroundUrl = GuidesProvider.getInstance().getDiscountsBackgroundUrl();
                break;
            case IMAGE_TYPE_GUIDES_ID:
            default:
                contentUrl = GuidesProvider.getInstance().getGuideImageUrl(page);
                backgroundUrl = GuidesProvider.getInstance().getGuidesBackgroundUrl();
                break;
        }

    }

    /**
     * A null or empty URL is skipped. If the content URL is skipped, no tracked listener ever
     * runs, so the progress bar keeps the visibility the layout gives it.
     */
    private void loadImages() {
        if (!TextUtils.isEmpty(contentUrl)) {
            loadImage(contentUrl, contentImage, true);
        }
        if (!TextUtils.isEmpty(backgroundUrl)) {
            loadImage(backgroundUrl, backgroundImage, false);
        }
    }

    /**
     * The parameters shadow the fields of the same names, so here contentUrl is whichever URL is
     * passed in and backgroundImage is whichever view receives it.
     */
    private void loadImage(String contentUrl, ImageView backgroundImage, boolean isTrackProgress) {
        GuidesProvider guidesProvider = GuidesProvider.getInstance();

        Context context = getContext();
        // Without a context, because the fragment is detached, neither request is started.
        if (context != null) {
            // The cache check and the path on the next line use the same file name derived from
            // the URL, so a hit there loads the same file that was found.
            boolean isImageCacheExist = guidesProvider.isImageCached(guidesProvider.getFileName(contentUrl));

            if (isImageCacheExist) {
                RequestBuilder<Drawable> builder = Glide.with(this).load(Uri.parse(guidesProvider.getFilePath(guidesProvider.getFileName(contentUrl))))
                        .listener(createImageListener(isTrackProgress))
                        .diskCacheStrategy(DiskCacheStrategy.ALL);

                // The black placeholder shows until the drawable arrives; skipping the memory
                // cache and resizing to the override size apply equally to the other branch.
                builder
                        .placeholder(new ColorDrawable(ContextCompat.getColor(context, R.color.black)))
                        .skipMemoryCache(true)
                        .override(overrideWidth, overrideHeight)
                        .into(backgroundImage);
            } else {
                // Uncached images load from the URL, with a nested request for the local preview
                // path from getImageUri. Both requests use createImageListener, so only the
                // tracked (content) load hides the progress bar.
                RequestBuilder<Drawable> builder = Glide.with(this).load(contentUrl)
                        .thumbnail(Glide.with(this).load(getImageUri(contentUrl))
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .listener(createImageListener(isTrackProgress))
                        )
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .listener(createImageListener(isTrackProgress));

                // The main network request keeps nothing in Glide's disk cache (NONE), while the
                // preview thumbnail uses ALL. The placeholder, memory-cache skip and size match
                // the cached branch.
                builder
                        .placeholder(new ColorDrawable(ContextCompat.getColor(context, R.color.black)))
                        .skipMemoryCache(true)
                        .override(overrideWidth, overrideHeight)
                        .into(backgroundImage);
            }
        }
    }

    /**
     * Hides the progress bar when a load ends, but only for the tracked (content) load.
     */
    private RequestListener<Drawable> createImageListener(boolean isTrackProgress) {
        return new RequestListener<Drawable>() {

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                if (isTrackProgress) {
                    progressBar.setVisibility(View.GONE);
                }

                // Returning false lets Glide go on with its normal failure handling for the
                // target.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (isTrackProgress) {
                    progressBar.setVisibility(View.GONE);
                }

                // Returning false lets Glide set the drawable on the target itself.
                return false;
            }
        };
    }

    /**
     * GuidesProvider turns the image URL into a preview URL, and that preview then goes through
     * the same file-name and file-path mapping as the cached branch, giving a local file URI.
     */
    private Uri getImageUri(String imageUrl) {
        GuidesProvider guidesProvider = GuidesProvider.getInstance();
        String imageFileName = guidesProvider.getPreviewUrl(imageUrl);

        return Uri.parse(guidesProvider.getFilePath(guidesProvider.getFileName(imageFileName)));
    }
}
