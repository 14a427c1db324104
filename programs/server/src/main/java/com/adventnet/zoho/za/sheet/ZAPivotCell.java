package com.adventnet.zoho.za.sheet;

import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.grid.ZDBCell;

import java.util.List;

/**
 * A cell of a pivot or summary view. Beside the grid cell it knows the view column instances that
 * it lies under (row, column and data index, each the instance's order or -1), so that conditional
 * formats can find it, and the prefix, suffix or replacement text that a matching format gives.
 */
public class ZAPivotCell extends ZDBCell
{
    public int rowIDX = -1;
    public int colIDX = -1;
    public int valIDX = -1;
    public Object cellCrit = null;
    public String prefix = null;
    public String suffix = null;
    public String replace = null;

    public ZAPivotCell( Object origObj , Object dispVal , Object[] viewColDet , int opCode )
    {
        super( origObj , dispVal , viewColDet , opCode );
    }

    public ZAPivotCell( Object origObj , Object dispVal , Object bgColor , Object fontColor , Object[] viewColDet , String clsId , int grpStatus , int opCode )
    {
        super( origObj , dispVal , bgColor , fontColor , viewColDet , clsId , grpStatus , opCode );
    }

    /**
     * Sets the cell's indexes from the pivot's layout. colPos is the cell's place in the x area
     * (-1 for a grand total), rowIdx the result index of the last row instance (-1 without rows)
     * and valPos the value's place in the value list (-1 without values). A subtotal column lies
     * under the x instance of its level, any other column under the last x instance.
     */
    public void setIDX( PivotComponent pc , int colPos , int rowIdx , int valPos )
    {
        rowIDX = rowIdx < 0 || pc.rowList.isEmpty() ? -1 : ZACondFormUtil.getInstanceOrder( pc.rowList.get( pc.rowList.size() - 1 ) );
        valIDX = valPos < 0 || valPos >= pc.valList.size() ? -1 : ZACondFormUtil.getInstanceOrder( pc.valList.get( valPos ) );
        colIDX = -1;
        List<Row> colList = pc.colList;
        if( colPos < 0 || colList.isEmpty() || pc.xColInfo == null )
        {
            return;
        }
        for( PivotComponent.XColConfig config : pc.xColInfo.xListMap.values() )
        {
            if( colPos >= config.pos && colPos < config.pos + Math.max( config.sumRowBaseSize , 1 ) )
            {
                int level = config.isRowSubtotal && config.sumRowLevel > -1 ? config.sumRowLevel : colList.size() - 1;
                colIDX = ZACondFormUtil.getInstanceOrder( colList.get( level ) );
                return;
            }
        }
        colIDX = ZACondFormUtil.getInstanceOrder( colList.get( colList.size() - 1 ) );
    }
}
