/*
 * Holds one calendar cell: its day label, whether it lies in the shown month, whether it has
 * recordings, and an integer day type. These are plain getters and setters with no checks, and the
 * fields start as null, false and 0.
 */
package dranoria.viewer;

public class DayInfo
{
    private String day;
    private boolean inMonth;
    private boolean inRecord;
    private int n_day_type;

    public String getDay(){
        return day;
    }

    public void setDay(String day){
        this.day = day;
    }

    public boolean isInMonth(){
        return inMonth;
    }

    public boolean isInRecord(){
        return inRecord;
    }

    public int get_day_type(){
        return n_day_type;
    }

    public void setInMonth(boolean inMonth) {
        this.inMonth = inMonth;
    }

    public void setRecData(boolean inRecord){
        this.inRecord = inRecord;
    }

    public void set_day_type(int n_type){
        this.n_day_type = n_type;
    }


}
