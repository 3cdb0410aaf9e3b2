/*
 * Holds one time-table cell: its display text in data, the two flags inData and inRecord, and an
 * int type. TimeTableAdapter uses the flags and type to choose colours, and type 2 gives a red
 * cell.
 */
package dranoria.viewer;

public class TimeInfo {

    private String data;

    private boolean inData;
    private boolean inRecord;

    private int n_data_type;

    public String getTime() {
        return this.data;
    }

    public void setTime(String time_ch) {
        this.data = time_ch;
    }

    public boolean isInData() {
        return this.inData;
    }

    public boolean isInRecord() {
        return this.inRecord;
    }

    public int get_day_type() {
        return this.n_data_type;
    }

    public void setInData(boolean b_data) {
        this.inData = b_data;
    }

    public void setRecData(boolean b_Data) {
        this.inRecord = b_Data;
    }

    public void set_day_type(int nVar) {
        this.n_data_type = nVar;
    }

}
