/*
 * Holds per-column rules for the operation-log list. Each ColumnItem pairs a property name with
 * either a filter hook or a placeholder text. handFilter passes a query filter to every item that
 * has a hook. handColumnPackage fills blank cells of matching columns from items that have a
 * placeholder text. The owning plugin adds all items before either call is made.
 */
package kd.bos.log.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;
import kd.bos.orm.query.fulltext.QMatches;

public class LogOpearteListColumnHelper {
	/**
	 * 主动设置值的
	 */
	private List<ColumnItem> columnItemList;

	public LogOpearteListColumnHelper() {
		this.columnItemList = new ArrayList<>(4);
	}

	void addColumnItem(ColumnItem item) {
		columnItemList.add(item);
	}

	void handFilter(QFilter qFilter) {
		for (ColumnItem item : columnItemList) {
			// Items built with placeholder text have no hook and are skipped.
			if (item.handFilter == null) {
				continue;
			}
			// The hook's boolean result is ignored here.
			item.handFilter.handFilter(qFilter, item.propName, item.searchValue);
		}
	}

	void handColumnPackage(PackageDataEvent e) {
		Object source = e.getSource();
		if (!(source instanceof ColumnDesc)) {
			return;
		}
		ColumnDesc columnDesc = (ColumnDesc) source;
		for (ColumnItem item : columnItemList) {
			// Hook-only items have no text and never touch cell values.
			if (StringUtils.isEmpty(item.searchValue)) {
				continue;
			}
			// Only blank cells of the column whose key equals propName are filled.
			if (StringUtils.equals(item.propName, columnDesc.getKey())
					&& StringUtils.isBlank(e.getFormatValue())) {

				// For a name such as "user.name", the sibling key "user_id" is read from the row;
				// a name without exactly one dot gets the placeholder directly.
				String[] array = item.propName.split("\\.");
				if (array.length != 2) {
					e.setFormatValue(item.searchValue);
					continue;
				}

				String replacePropName = array[0] + "_id";

				Object replacePropValue = e.getRowData().get(replacePropName);
				if (replacePropValue instanceof Long) {
					Long userId = (Long) replacePropValue;
					// An id of 0 or -1 is shown as the placeholder, and any other id is shown as
					// the id itself.
					if (userId == 0 || userId == -1) {
						e.setFormatValue(item.searchValue);
						continue;
					} else {
						e.setFormatValue(userId);
						continue;
					}
				} else if (StringUtils.isBlank(replacePropValue)) {
					e.setFormatValue(item.searchValue);
					continue;
				}
				e.setFormatValue(String.valueOf(replacePropValue));

			}

		}

	}


	@FunctionalInterface
	interface LogHandFilter {
		/**
		 * 过滤
		 * 
		 * @param qFilter
		 * @param propName
		 * @param searchValue
		 * @return false，无后续处理逻辑
		 */
		boolean handFilter(QFilter qFilter, String propName, String searchValue);
	}

	/**
	 * 模糊查询
	 *
	 */
	public static class FastSearchFilter implements LogHandFilter {

		@Override
		public boolean handFilter(QFilter qFilter, String propName, String searchValue) {
			// Only full-text like filters are changed; true means the hint was switched to prefix
			// matching.
			if (QMatches.isFtlike(qFilter)) {
				// 对模糊过滤改成前缀模式
				qFilter.setQFilterHint(QFilterHint.FTLIKE_STARTWITH);
				return true;
			}
			return false;
		}
	}

	static class ColumnItem {

		private String propName;
		private String searchValue;
		private LogHandFilter handFilter;

		public ColumnItem(String propName, LogHandFilter handFilter) {
			super();
			this.propName = propName;
			this.handFilter = handFilter;
		}

		public ColumnItem(String propName, String searchValue) {
			super();
			this.propName = propName;
			this.searchValue = searchValue;
		}
	}
}
