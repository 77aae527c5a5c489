/*
 * Holds one news entry (id, title, text, date, link, a read flag and an optional category id) and
 * formats its date for display. The read flag is exposed under two names, read and marked, and
 * both names set and return the same field.
 */
package ru.zenrenix.taxophone.provider.news.model;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.R;

public class NewsItem {

    private Long id;
    private String title = "";
    private String text = "";
    private boolean read = false;
    private String link = "";
    private Integer categoryId;

    /**
     * Public, and left null by the no-argument constructor. formatDate reads it through getDate,
     * so it must be set before the item is displayed.
     */
    public Date date;

    public NewsItem() {}

    public NewsItem(Long id, String title, String text, Date date, String link)
    {
        this.id = id;
        this.title = title;
        this.text = text;
        this.date = date;
        this.read = false;
        this.link = link;
    }

    public Integer getCategoryId()
    {
        return categoryId;
    }

    public String formatDate(Context context)
    {
        // The item date and the current time go through the same day, month and two-digit-year
        // pattern. Equal strings therefore mean the item falls on today in the default time zone,
        // whatever the time of day. A match returns the localized today label; anything else
        // returns the formatted date itself.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
        String dateStr = sdf.format(getDate());
        if (dateStr.equals(sdf.format(new Date())))
            return context.getString(R.string.news_provider_date_today);
        else
            return dateStr;
    }

    public void setCategoryId(Integer categoryId)
    {
        this.categoryId = categoryId;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public Long getId() {
        return id;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    /**
     * Writes the read flag, since there is no separate marked state.
     */
    public void setMarked(boolean marked)
    {
        this.read = marked;
    }

    public String getTitle()
    {
        return title;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getText()
    {
        return text;
    }

    public Date getDate()
    {
        return date;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) return true;
        if (this.getClass() != obj.getClass()) return false;
        NewsItem item = (NewsItem) obj;

        boolean isAttributesEqual;

        // Two items are equal only when id, title, text and link are non-null here and match, and
        // the read flags agree. Date and category id are not compared, so items that differ only
        // there count as equal.
        isAttributesEqual = this.id != null && this.id.equals(item.getId());
        isAttributesEqual = isAttributesEqual && this.title != null && this.title.equals(item.getTitle());
        isAttributesEqual = isAttributesEqual && this.text != null && this.text.equals(item.getText());
        isAttributesEqual = isAttributesEqual && this.read == item.isRead();
        isAttributesEqual = isAttributesEqual && this.link != null && this.link.equals(item.getLink());

        return isAttributesEqual;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isMarked() {
        return read;
    }

    public String getLink() {
        return link;
    }
}
