/*
 * Holds the view data item, switcher and finish time shared by a document load; initWithFile binds
 * and resets them before load, and terminate drops all three references afterwards.
 */
package cn.norvavio.livespace.view;

import cn.norvavio.livespace.Switcher;
import cn.norvavio.livespace.view.fileitem.ViewDataContentItem;

import java.util.Date;

public class DocumentLoader {
    
    protected ViewDataContentItem viewData;
    
    protected Switcher switcher;
    
    protected Date finishTime;
    
    public Date getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(Date finishTime) {
        this.finishTime = finishTime;
    }

    public ViewDataContentItem getViewData() {
        return viewData;
    }

    public void setViewData(ViewDataContentItem viewData) {
        this.viewData = viewData;
    }

    public Switcher getSwitcher() {
        return switcher;
    }

    public void setSwitcher(Switcher switcher) {
        this.switcher = switcher;
    }

    /**
     * Clears both loading flags on the item and the finish time, then returns this so the call can
     * be chained; viewData must not be null.
     */
    public DocumentLoader initWithFile(ViewDataContentItem viewData, Switcher switcher) {
        this.viewData = viewData;
        this.switcher = switcher;
        this.viewData.isLoadingFile = false;
        this.viewData.isSucceeded = false;
        this.finishTime = null;
        return this;
    }
    
    public void load() {
        
    }
    
    public void terminate() {
        this.finishTime = null;
        this.viewData = null;
        this.switcher = null;
    }
    
}
