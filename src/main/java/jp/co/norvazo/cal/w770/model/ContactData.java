/*
 * Plain holder for one contact row: id, display name, secondary text and selection state.
 */
package jp.co.norvazo.cal.w770.model;

public class ContactData {

    /**
     * _id
     */
    public String _id;

    /**
     * 名前
     */
    public String displayName;

    /**
     * テキスト
     */
    public String subText;

    /**
     * チェック状態
     */
    public boolean isChecked;


}
