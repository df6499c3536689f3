/*
 * Lays out a list of table rows as forms stacked down sheets of paper, shows one sheet at a chosen
 * zoom, and prints all sheets. The inner list model holds the chosen rows in order and fills the
 * shared pages list that painting, the page lookup and the print page set all read. Sheets are
 * filled top to bottom by element height in millimetres, the unit getPaper converts to points.
 * Painting and printing both move the shared table to each element's row before drawing it, so the
 * table's current row is left at the last element drawn.
 */
package cz.solretro.revision.revisoftdb;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.print.Paper;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.JPanel;

/**
 * Panel pro zobrazení tisku
 *
 */
public class FormPrintPanel extends JPanel
{
   	/**
   	 * Data source passed to DatabaseDataSource.getForm whenever a row is added, to build that
   	 * row's form.
   	 */
   	private DatabaseDataSource source;
        
   	public FormPrintPanel(DatabaseDataSource source)
   	{
            this.source = source;
            table = source.getApplianceTable();
            pages = new ArrayList<FormPage>();
            // Width and height already hold their field defaults here, because field initialisers
            // run before the constructor body, so the preferred size is computed from 210 by
            // 295.7.
            setScale(1);
            addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent evt)
                {
                    panelMouseClicked(evt);
                }
	    });                
   	}
   	
   	/**
   	 * Sheets of elements: appended to as rows are added, rebuilt whole after removals or paper and
   	 * form changes, and empty until the first row is added.
   	 */
   	private List<FormPage>      pages;
        private DatabaseTable   table;
        /**
         * Pixels per millimetre: the zoom passed to setScale times UNIT, kept between 1 and 10.
         */
        private float scale;
        private final static float UNIT = 2.5f;

        /**
         * Undoes the UNIT factor, so after clamping the result lies between 0.4 and 4.
         */
        public float getScale() {
            return scale/UNIT;
        }

        /**
         * Example: setScale(1) stores 2.5 and sets the preferred size to 535 by 749 pixels
         * (210*2.5 and 295.7*2.5 truncated, plus a 10 pixel margin); setScale(5) gives 12.5, which
         * is cut to 10, so getScale then returns 4.
         */
        public void setScale(float scale) {
            scale *= UNIT;
            if (scale > 10) scale = 10;
            if (scale < 1) scale = 1;
            this.scale = scale;

            int w = (int)(this.width*scale)+10;
            int h = (int)(this.height*scale)+10;
            setPreferredSize(new Dimension(w, h)); 
            revalidate();
            repaint();        
        }

        /**
         * Index of the sheet paint shows; kept in range by setActualPage and 0 when there are no
         * sheets.
         */
        private int actualPage;
        /**
         * Paper size in millimetres, 210 by 295.7 until setPaperSize changes it.
         */
        private float width     = 210f;
        private float height    = 295.7f;

   	@Override
   	   public void paint(Graphics graphics)
   	{
   	   super.paint(graphics);

           Graphics2D gr = (Graphics2D)graphics;
           
           // After scaling one drawing unit is one millimetre, so the outline below is the whole
           // sheet.
           gr.scale(scale, scale);
           
           gr.draw(new Rectangle2D.Float(0, 0, width, height));
           // With no sheets only the empty outline is drawn and actualPage is not read.
           if (pages.size() > 0){
               FormPage page = pages.get(actualPage);
                   float y = 0;
                   for (int i = 0; i < page.elements.size(); i++){
                       // Each element is shifted down by the summed heights of the elements above
                       // it and the shift is undone afterwards, so the origin is back at the sheet
                       // corner for the next one.
                       gr.translate(0, y);
                       table.setActualRow(page.elements.get(i).rowNumber);
                       PageObject po = page.elements.get(i).getPage();
                       if (po != null) po.paint(gr);
                       gr.translate(0, -y);
                       y += page.elements.get(i).getHeight();
                   }
               
           }
              
   	}

    private void panelMouseClicked(MouseEvent evt)//GEN-FIRST:event_panelMouseClicked
    {//GEN-HEADEREND:event_panelMouseClicked
    }//GEN-LAST:event_panelMouseClicked

   	/**
   	 * List model of the chosen rows, shown as identification plus description; it also does the
   	 * pagination and edits the panel's pages, actualPage and paper size.
   	 */
   	public class PrintListModel extends AbstractListModel
	{
            List<FormElement>   forms; 

            public PrintListModel() {
                forms = new ArrayList<FormElement>();
            }
                @Override
   		public int getSize()
   		{
   			return forms.size();
   		}
   		
                @Override
                public Object getElementAt(int index){
                        int rn = forms.get(index).rowNumber;
                        return table.getValueAt(rn, DatabaseTable.IDENTIFICATION)+" "+
                                table.getValueAt(rn, DatabaseTable.DESCRIPTION);
                }
                
                public Object getElementAtId(int index){
                        return table.getValueAt(forms.get(index).rowNumber, DatabaseTable.IDENTIFICATION);
                }
                
                /**
                 * Empties rows and sheets and returns to the first sheet; no list event is fired
                 * here.
                 */
                void clear()
                {
                    pages.clear();
                    forms.clear();
                    actualPage = 0;
                }
                
                /**
                 * Puts the element on the last sheet if that sheet's filled height plus the
                 * element's height stays strictly below the paper height, otherwise starts a new
                 * sheet. Example: a 295.7 mm sheet holding 200 mm plus a 100 mm form gives 300, so
                 * a new sheet is opened; an element taller than the paper still gets a sheet of
                 * its own.
                 */
                private void addElement(FormElement el)
                {
                    if (pages.size() > 0){
                        int last = pages.size()-1;
                        FormPage page = pages.get(last);
                        float h = page.getHeight();
                        if ((h+el.getHeight()) < height){
                            pages.get(last).elements.add(el);
                        } else {
                            page = new FormPage();
                            page.elements.add(el);
                            pages.add(page);
                        }
                    } else {
                        FormPage page = new FormPage();
                        page.elements.add(el);
                        pages.add(page);
                    }
                }
                
                /**
                 * Only the row number comes from tableIndex; the form and id come from the table's
                 * current form and identification. The list event is fired before the element is
                 * paginated.
                 */
                public void addElement (int tableIndex){
                    FormElement el = new FormElement();
                    el.setRowNumber(tableIndex);
                    PageObject po = DatabaseDataSource.getForm(table.getActualForm(), source);
                    el.id = table.getActualIdentification();
                    el.page = po;
                    int idx = forms.size();
                    forms.add(el);
                    this.fireIntervalAdded(this, idx, idx);
                    addElement(el);
                }
                
                /**
                 * Repaginates every row from scratch, then clamps the shown sheet index to the new
                 * sheet count.
                 */
                private void createPages(){
                    pages.clear();
                    for (int i = 0; i < forms.size(); i++){
                        addElement(forms.get(i));
                    }
                    this.fireContentsChanged(this, 0, forms.size());
                    setActualPage(actualPage);
                }

                /**
                 * Takes millimetres, repaginates for the new height and shows the first sheet.
                 */
                public void setPaperSize (float w, float h){
                    width = w;
                    height = h;
                    createPages();
                    setActualPage(0);
                    repaint();
                }
                
                /**
                 * Each index is first replaced by null so later indices keep their meaning, then
                 * every null is removed, since remove(null) returns true while one is left.
                 */
                public void removeElements(int[] elements) {
                    for (int i: elements) forms.set(i, null);
                    while (forms.remove(null));
                    createPages();
                }

                /**
                 * One form for all rows changes every element height, so the rows are repaginated
                 * and the first sheet shown.
                 */
                void setForm(PageObject object) {
                    for (FormElement element: forms)
                        element.page = object;
                    
                    createPages();
                    setActualPage(0);
                    repaint();
                }

   	}
        
        	
   	PrintListModel model = new PrintListModel();

   	public PrintListModel getListModel()
   	{
   		return model;
   	}

    	public int getActualPage() {
            return actualPage;
        }

    /**
     * Returns the index of the first sheet holding an element with the given id, or -1 if none has
     * it.
     */
    public int elementToPage(String id) {
        for (int i = 0; i < pages.size(); i++) {
            List<FormElement> elements = pages.get(i).elements;
            for (int j = 0; j < elements.size(); j++) {
                FormElement formElement = elements.get(j);
                if (formElement.getId().equals(id))
                    return i;
            }
        }
        return -1;
    }

        /**
         * Clamps to the last sheet and then to 0, so with no sheets the index becomes 0 rather
         * than -1.
         */
        public void setActualPage(int actualPage) {
            if (actualPage >= pages.size()) actualPage = pages.size()-1;
            if (actualPage < 0) actualPage = 0;
            this.actualPage = actualPage;
        }

        private class FormElement{
            private int rowNumber;
            private PageObject page;
            private String id;

            public FormElement() {
            }
            
            public String getId() {
                return id;
            }

            public int getRowNumber() {
                return rowNumber;
            }

            public void setRowNumber(int rowNumber) {
                this.rowNumber = rowNumber;
            }
            
            /**
             * Height in millimetres from the form's bounds; a row without a form counts as 10 mm
             * so it still takes space on a sheet.
             */
            public float getHeight(){
                if (page == null) return 10;
                return page.getPosition().height;
            }

            public PageObject getPage() {
                return page;
            }

            public void setPage(PageObject page) {
                this.page = page;
            }
        }
        
        private class FormPage{
            private List<FormElement> elements = new ArrayList<FormElement>();
            
            /**
             * Filled height of the sheet, summed afresh on each call.
             */
            public float getHeight(){
                float h = 0;
                for (FormElement el : elements){
                    h += el.getHeight();
                }
                return h;
            }
        }
        
        private FormPageSet pageSet = new FormPageSet();
        
        public PrintPageSet getPrintPageSet(){
            return pageSet;
        }
        
        /**
         * Print view of the same sheets: every page has the current paper size, and printPage
         * draws a sheet as paint does but without scaling or outline.
         */
        private class FormPageSet implements PrintPageSet{

            @Override
            public int getNumberOfPages() {
                return pages.size();
                    
            }

            @Override
            public Paper getPaper(int pageNum) {
                Paper paper = new Paper();
                
                // Millimetres to points at 72 per inch: 210 mm gives about 595.3 points and 295.7
                // mm about 838.2; the imageable area is the whole sheet.
                double w = width/25.4*72.0;
                double h = height/25.4*72.0;

                paper.setSize(w,h);
                paper.setImageableArea(0, 0, w, h);
            
                return paper;
            }

            @Override
            public void printPage(Graphics2D gr, int pageNum) {
                FormPage page = pages.get(pageNum);
                float y = 0;
                for (int i = 0; i < page.elements.size(); i++){
                    gr.translate(0, y);
                    table.setActualRow(page.elements.get(i).rowNumber);
                    PageObject po = page.elements.get(i).page;
                    if (po != null) po.paint(gr);
                    gr.translate(0, -y);
                    y += page.elements.get(i).getHeight();
                }
            }
            
        }
 }
