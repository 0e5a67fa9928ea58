import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.list.SelectionInList;

/**
 * PresentationModel for the AppModel that also provides the selection-in-list models for the code lists.
 */
public class AppPresentationModel extends PresentationModel {
	private SelectionInList selectionInMatchPathList;
	private SelectionInList selectionInWildCardList;
	
	protected AppPresentationModel(AppModel model) {
		super(model);
		
		// create the presentation model aware list needed by the gui widgets
		selectionInMatchPathList = new SelectionInList(model.getMatchPathListModel(), getModel(AppModel.PROPERTYNAME_MATCHPATHCODE));
		// The property name must match a getter and setter pair on AppModel.
		selectionInWildCardList = new SelectionInList(model.getWildCardListModel(), getModel(AppModel.PROPERTYNAME_WILDCARDCODE));
	}
	
	public SelectionInList getSelectionInMatchPathList() {
		return selectionInMatchPathList;
	}
	
	public SelectionInList getSelectionInWildCardList() {
		return selectionInWildCardList;
	}
}
