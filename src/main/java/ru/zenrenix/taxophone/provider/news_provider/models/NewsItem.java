package ru.zenrenix.taxophone.provider.news_provider.models;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NewsItem {

	private Long itemId;
	private String header;
	private String description;
	public Date createTime;
	private boolean wasRead;
	private String info;
	private boolean important;
	private String comment;
	public Date expireTime;
	private Integer priority;
	private Integer serverId;

	/**
	 * Text fields start empty rather than null, because equals needs non-null values on this side
	 * to match. The comment stays null.
	 */
	public NewsItem() {
		header = "";
		description = "";
		wasRead = false;
		info = "";
	}

	/**
	 * Constructor for News Item
	 *
	 * @param itemId ID of news item (Can be null)
	 * @param header Header of news item
	 * @param description Description of news item
	 * @param createTime Time that news item created
	 * @param info Info of news item
	 * @param important Importance of news item
	 * @param comment Comment of news item (Can be null)
	 */
	public NewsItem(Long itemId, String header, String description, Date createTime,
			String info, boolean important, String comment, Date expireTime, Integer priority) {
		this.itemId = itemId;
		this.header = header;
		this.description = description;
		this.createTime = createTime;
		wasRead = false;
		this.info = info;
		this.important = important;

		// An empty comment is stored as null, so there is only one form for "no comment".
		if (comment != null && comment.equals("")) {
			comment = null;
		}
		this.comment = comment;

		this.expireTime = expireTime;
		this.priority = priority;
	}

	public String getDescription() {
		return description;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public String getHeader() {
		return header;
	}

	public Integer getServerId() {
		return serverId;
	}

	public Long getItemId() {
		return itemId;
	}

	public String getComment() {
		return comment;
	}

	public Integer getPriority() {
		return priority;
	}

	public String getInfo() {
		return info;
	}

	public boolean isImportant() {
		return important;
	}

	public boolean isWasRead() {
		return wasRead;
	}

	/**
	 * Сравнивает объект с текущим. Если параметры одинаковы, то возвращает true
	 * @return true, если поля объектов совпадают
	 */
	@Override
	public boolean equals(Object object) {

		if (this == object)
			return true;
		if (object == null || getClass() != object.getClass())
			return false;

		NewsItem fromNetwork = (NewsItem)object;

		// Every nullable field except comment must be non-null on this side to match. Two distinct
		// items with a null itemId, header, description or info are therefore never equal. createTime,
		// expireTime, priority and serverId are not compared.
		boolean eq1 = itemId != null && itemId.equals(fromNetwork.getItemId());
		boolean eq2 = header != null && header.equals(fromNetwork.getHeader());
		boolean eq3 = description != null && description.equals(fromNetwork.getDescription());
		boolean eq4 = wasRead == fromNetwork.wasRead;
		boolean eq5 = info != null && info.equals(fromNetwork.getInfo());
		boolean eq6 = important == fromNetwork.important;
		boolean eq7 = comment == null ? fromNetwork.comment == null : comment.equals(fromNetwork.comment);

		return eq1 && eq2 && eq3 && eq4 && eq5 && eq6 && eq7;
	}

	public void setImportant(boolean important) {
		this.important = important;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public void setServerId(Integer serverId) {
		this.serverId = serverId;
	}

	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}

	public void setWasRead(boolean wasRead) {
		this.wasRead = wasRead;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	/**
	 * This writes the same flag as setWasRead. isRead and isWasRead both read it.
	 */
	public void setRead(boolean read) {
		wasRead = read;
	}

	@Override
	public String toString() {
		// A null createTime is printed as null. Otherwise the output looks like 05.03.24,
		// with a two-digit year.
		DateFormat inputFormat = new SimpleDateFormat("dd.MM.yy");
		String date = createTime != null ? inputFormat.format(createTime) : null;
		return "NewsItem{" +
				"itemId=" + itemId +
				", header='" + header + '\'' +
				", wasRead=" + wasRead +
				", createTime=" + date +
				'}';
	}

	public boolean isRead() {
		return wasRead;
	}
}
