package ru.zenrenix.taxophone.provider.news_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.zenrenix.taxophone.utils.NumberUtils;

public class NewsVersion {

	@SerializedName("version")
	private int version;

	@SerializedName("news")
	private List<News> news;

	/**
	 * Comparator сортирующий список новостей по версии по убыванию
	 */
	private static Comparator<News> byVersionDesc() {
		return (news, newsNext) -> Integer.compare(newsNext.version, news.version);
	}

	/**
	 * Comparator сортирующий список новостей по версии по возрастанию
	 */
	public static Comparator<News> byVersionAsc() {
		return (news, newsNext) -> Integer.compare(news.version, newsNext.version);
	}

	/**
	 * Возвращает наибольшую версию из массива информации о новостях в ответе сервера,
	 * иначе версию из ответа
	 */
	public int getVersion() {
		if (news != null && !news.isEmpty()) {
			// Sorting reorders the news list in place, and getPreviousVersion sorts the same list
			// ascending, so getNews returns whichever order was set last.
			Collections.sort(news, byVersionDesc());
			News item = news.get(0);
			// A null or non-positive top item falls back to the top-level version field.
			if (item != null && item.version > 0)
				return item.version;
		}
		return version;
	}

	/**
	 * Возвращает номер версии, предшествующей самой ранней новости в списке
	 */
	public int getPreviousVersion() {
		if (news != null && !news.isEmpty()) {
			Collections.sort(news, byVersionAsc());
			News item = news.get(0);
			if (item != null && item.version > 0)
				return item.version - 1;
		}
		return version;
	}

	public List<News> getNews() {
		return news;
	}

	/**
	 * Проверяет, имеется ли в текущем списке новость с требуемым Id
	 *
	 * @return true, если такая новость найдена
	 */
	public boolean containsNewsId(String id) {
		int newsId = NumberUtils.parseInt(id);
		// A parsed value of -1 is never matched, so an item whose id is -1 cannot be found.
		if (newsId != -1) {
			if (news != null && !news.isEmpty()) {
				for (News item : news) {
					if (item != null && item.id == newsId)
						return true;
				}
			}
		}
		return false;
	}

	@Keep
	public static class News {

		@SerializedName("id")
		private int id;

		@SerializedName("version")
		private int version;

		public int getId() {
			return id;
		}

		public int getVersion() {
			return version;
		}
	}
}
