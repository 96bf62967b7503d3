/*
 * Paging counters for lists. The current page and total page count can be read back, while page
 * size and total line count can only be set.
 */
package com.veltanix.llxx.bean;

/**
 * 分页信息
 */
public class Page {
    private int currentPage;
    private int pageSize;
    private int totalPage;
    private int totalLine;

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public void setTotalLine(int totalLine) {
        this.totalLine = totalLine;
    }
}
