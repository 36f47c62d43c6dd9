// Stand-in for the host platform: a grid control and its paging state.
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class AbstractGrid extends Container {
    public AbstractGrid(String key) {
        super(key);
    }

    public static class GridState {
        private Integer currentPageIndex = 1;
        private Integer pageRows = 20;

        public Integer getCurrentPageIndex() {
            return currentPageIndex;
        }

        public void setCurrentPageIndex(Integer currentPageIndex) {
            this.currentPageIndex = currentPageIndex;
        }

        public Integer getPageRows() {
            return pageRows;
        }

        public void setPageRows(Integer pageRows) {
            this.pageRows = pageRows;
        }
    }
}
