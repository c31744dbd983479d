// Stand-in for the framework's FMIndexPath: a section and a row (row -1 marks a section view).
package com.fommii.android.framework.ui;

public class FMIndexPath {
    public int section;
    public int row;

    public static FMIndexPath instance(int section, int row) {
        FMIndexPath indexPath = new FMIndexPath();
        indexPath.section = section;
        indexPath.row = row;
        return indexPath;
    }
}
