/*
 * Lists app languages in a RecyclerView, naming each one in its own language and coloring it
 * either by its type or by whether it is the chosen language. setLanguages swaps the list and
 * rebinds every row. Each bind builds the name with getDisplayName, then colors the title through
 * bindByType or bindByLocale. The coloring mode is fixed per holder when it is created, from
 * LocaleManager.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.locale.LocaleManager;
import ru.zenrenix.taxophone.core.locale.models.LanguageItem;
import ru.zenrenix.taxophone.view.adapters.base.BaseRecyclerAdapter;

public class LanguageAdapter extends BaseRecyclerAdapter<LanguageAdapter.LanguageViewHolder> {

    private List<LanguageItem> languages = new ArrayList<>();
    private final Context context = TaxophoneApplication.instance();

    /**
     * Names each language in itself, so the code de gives Deutsch, while tg and tt use fixed
     * names. SYSTEM replaces the name with a plain system label, and DEFAULT passes it into a
     * format string. The first character is then upper-cased, so français becomes Français.
     */
    private String getDisplayName(LanguageItem lang) {
        Locale locale = new Locale(lang.getCode());
        String langName = lang.getCode().equals("tg") ? "тоҷикӣ" : (lang.getCode().equals("tt") ? "Татарча" : locale.getDisplayName(locale));

        switch (lang.getType()) {
            case SYSTEM:
                langName = context.getString(R.string.provider_locale_system_lang);
                break;
            case DEFAULT:
                langName = context.getString(R.string.provider_locale_default_lang, langName);
                break;
            default:
                break;
        }

        return langName.substring(0, 1).toUpperCase() + langName.substring(1);
    }

    @Override
    public void onBindViewHolder(@NonNull LanguageViewHolder holder, int position) {
        holder.bind(languages.get(position), position);
    }

    @NonNull
    @Override
    public LanguageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_lang, parent, false);

        return new LanguageViewHolder(view);
    }

    /**
     * Keeps the caller's list itself, not a copy, and rebinds all rows. getItemCount needs the
     * list to be non-null.
     */
    public void setLanguages(List<LanguageItem> languages) {
        this.languages = languages;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    class LanguageViewHolder extends RecyclerView.ViewHolder {

        private final ViewGroup langView;
        private final TextView titleView;

        /**
         * Read once per holder. When LocaleManager reports extended languages, rows are colored by
         * type; otherwise they are colored by selection.
         */
        private final boolean useColorByLocale;

        LanguageViewHolder(@NonNull View itemView) {
            super(itemView);

            langView = itemView.findViewById(R.id.item_lang_view);
            titleView = itemView.findViewById(R.id.item_lang_title);
            useColorByLocale = LocaleManager.getInstance().isExtendedLanguages();
        }

        /**
         * The three checks together cover every type, so each bind sets a color on the holder.
         * DEFAULT gets the accent color, SYSTEM the secondary color, and any other type the
         * primary color plus a highlightItem call with its position.
         */
        private void bindByType(LanguageItem lang, int position) {
            LanguageItem.LanguageType type = lang.getType();

            if (type.equals(LanguageItem.LanguageType.DEFAULT)) {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.accent));
            }

            if (type.equals(LanguageItem.LanguageType.SYSTEM)) {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_color));
            }

            if (!type.equals(LanguageItem.LanguageType.DEFAULT) && !type.equals(LanguageItem.LanguageType.SYSTEM)) {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
                highlightItem(langView, position);
            }
        }

        /**
         * The selected language gets the accent color. Every other row gets the primary color and
         * is passed to highlightItem.
         */
        private void bindByLocale(LanguageItem lang, int position) {
            if (LocaleManager.getInstance().isLanguageSelected(lang)) {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.accent));
            } else {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
                highlightItem(langView, position);
            }
        }

        void bind(LanguageItem lang, int position) {
            String langName = getDisplayName(lang);
            titleView.setText(langName);

            if (useColorByLocale) {
                bindByType(lang, position);
            } else {
                bindByLocale(lang, position);
            }
        }
    }

}
