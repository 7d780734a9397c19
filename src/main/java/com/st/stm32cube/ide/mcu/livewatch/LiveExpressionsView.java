/*
 * Shows watched expressions as a tree with expression, type and value columns, backed by a
 * LiveExpressions model that the view listens to. The base view's debug-context callbacks set
 * viewState and switch the model's live service and auto-update on or off. The value column's
 * label provider reads viewState to choose what to print. Single-expression changes from the model
 * arrive through expressionUpdate and are posted to the UI thread, while refreshTable redraws the
 * whole tree and re-evaluates the remove actions. The viewer, actions and menu are only created in
 * createPartControl, so the handlers that use them rely on it having run.
 */
package com.st.stm32cube.ide.mcu.livewatch;

import com.st.stm32cube.ide.common.ui.oss.resources.SWTResourceManager;
import com.st.stm32cube.ide.mcu.debug.launch.livedata.IGDBLiveDataService;
import com.st.stm32cube.ide.mcu.debug.ui.views.AbstractCubeIdeDebugView;
import com.st.stm32cube.ide.mcu.livewatch.actions.NumberFormatMenu;
import com.st.stm32cube.ide.mcu.livewatch.actions.RemoveAction;
import com.st.stm32cube.ide.mcu.livewatch.actions.RemoveAllAction;

import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TreeAdapter;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IActionBars;

public class LiveExpressionsView extends AbstractCubeIdeDebugView
		implements ILiveExpressionsListener {

	private TreeViewer fTreeView;
	private TreeColumn typeColumn;
	private TreeColumn valueColumn;
	private TreeColumn exprColumn;

	private RemoveAction removeAction;
	private RemoveAllAction removeAllAction;
	private NumberFormatMenu numberFormatMenu;

	/**
	 * One of NO_DEBUG, DEBUG or DEBUG_LIVE, set by the context handlers and read by
	 * ValueColumnLabelProvider through getViewState.
	 */
	private ViewState viewState;

	/**
	 * The model lives as long as the view and is released in dispose; its top-level collection
	 * becomes the viewer input.
	 */
	private LiveExpressions expressions = new LiveExpressions();

	private Tree tree;
	private TreeViewerColumn exprViewerColumn;

	public LiveExpressionsView() {
		super();

		// Registers for per-expression change callbacks, which arrive in expressionUpdate.
		expressions.addExpressionListener(this);
	}

	@Override
	public void createPartControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.marginWidth = 0;
		gl_composite.marginHeight = 0;
		composite.setLayout(gl_composite);

		fTreeView = new TreeViewer(composite,
				SWT.BORDER | SWT.FULL_SELECTION);
		tree = fTreeView.getTree();
		tree.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Every selection change recomputes which remove actions are enabled.
				evaluateActions();
			}
		});
		tree.setLinesVisible(true);
		tree.setHeaderVisible(true);
		GridData gd_tree = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		tree.setLayoutData(gd_tree);

		/*
		 * Expression name
		 */
		exprViewerColumn = new TreeViewerColumn(fTreeView, SWT.NULL);
		exprColumn = exprViewerColumn.getColumn();
		exprColumn.setWidth(250);
		exprColumn.setText(Messages.LiveExpressionsView_expression);

		/*
		 * Editing support for Expression name
		 */
		exprViewerColumn.setEditingSupport(new ExprColumnEditingSupport(fTreeView, this));
		exprViewerColumn.setLabelProvider(new ExprColumnLabelProvider(this));

		/*
		 * Type name
		 */
		TreeViewerColumn typeViewerColumn = new TreeViewerColumn(fTreeView,
				SWT.NULL);
		typeColumn = typeViewerColumn.getColumn();
		typeColumn.setWidth(200);
		typeColumn.setText(Messages.LiveExpressionsView_type);
		typeViewerColumn.setLabelProvider(new TypeColumnLabelProvider());

		/*
		 * Value
		 */
		TreeViewerColumn valueViewerColumn = new TreeViewerColumn(fTreeView,
				SWT.NULL);
		valueColumn = valueViewerColumn.getColumn();
		valueColumn.setWidth(300);
		valueColumn.setText(Messages.LiveExpressionsView_value);
		valueViewerColumn.setLabelProvider(new ValueColumnLabelProvider(this));

		fTreeView.setContentProvider(new LiveExpressionsContentProvider(this));
		// The content provider receives this view and the model's top-level collection; child rows
		// come from the provider.
		fTreeView.setInput(expressions.getExpressions());


		MenuManager menuMgr = new MenuManager();
		// The menu is emptied before each showing, so fillContextMenu rebuilds it from scratch
		// every time it opens.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {

			@Override
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);

			}
		});
		Menu menu = menuMgr.createContextMenu(fTreeView.getControl());
		fTreeView.getControl().setMenu(menu);
		// Registering with the site lets extensions contribute entries to this menu as well.
		getSite().registerContextMenu(menuMgr, fTreeView);

		fTreeView.getTree().addTreeListener(new TreeAdapter() {

			@Override
			public void treeExpanded(TreeEvent e) {
				if (e.getSource() instanceof Tree) {
					Object node = e.item.getData();
					if (node instanceof Expression) {
						Expression expr = (Expression) node;
						// Expanding an Expression node passes that node's child list to the
						// model's changeNumberFormat.
						expressions.changeNumberFormat(expr.getExpressions());
					}
				}

			}

			@Override
			public void treeCollapsed(TreeEvent e) {
			}
		});

		tree.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				// DEL runs removeAction directly, whatever its enabled state.
				if (e.character == SWT.DEL) {
					// delete
					removeAction.run();
				}
			}
		});

		// refreshTable uses the actions and the context handlers use numberFormatMenu, so both are
		// created here before the base class setup runs.
		viewState = ViewState.NO_DEBUG;
		createActions();
		super.createPartControl(parent);
	}

	public void evaluateActions() {
		// Remove All is enabled only when the model holds more than one entry, so a size of 1
		// leaves it disabled.
		removeAllAction.setEnabled(expressions.getSize() > 1);
		removeAction.setEnabled(false);

		ITreeSelection selection = (ITreeSelection) fTreeView.getSelection();
		if (selection != null) {
			Object element = selection.getFirstElement();
			if (element instanceof Expression) {
				Expression expr = (Expression) element;
				// Rows whose getExpression() is null are never removable, whatever their position
				// in the tree.
				if (expr.getExpression() != null && expr.getParent() == null) {
					// Only top-level expressions can be removed
					removeAction.setEnabled(true);
				}

			}
		}

	}

	private void createActions() {
		removeAction = new RemoveAction(this);
		removeAllAction = new RemoveAllAction(this);

		IActionBars bars = getViewSite().getActionBars();
		IToolBarManager toolbar = bars.getToolBarManager();
		toolbar.add(removeAction);
		toolbar.add(removeAllAction);

		IMenuManager menuMan = bars.getMenuManager();
		numberFormatMenu = new NumberFormatMenu(this);
		menuMan.add(numberFormatMenu);
	}

	protected void fillContextMenu(IMenuManager manager) {

		// Unlike evaluateActions, Remove is considered only when more than one expression exists;
		// with a size of 1, both items stay disabled even if a top-level row is selected.
		removeAction.setEnabled(false);
		removeAllAction.setEnabled(false);

		int nrExpressions = expressions.getSize();
		if (nrExpressions > 1) {
			removeAllAction.setEnabled(true);
			ITreeSelection selection = (ITreeSelection) fTreeView.getSelection();
			if (selection != null) {
				Object element = selection.getFirstElement();
				if (element instanceof Expression) {
					Expression expr = (Expression) element;
					if (expr.getExpression() != null && expr.getParent() == null) {
						removeAction.setEnabled(true);
					}
				}
			}
		}

		manager.add(removeAction);
		manager.add(removeAllAction);
	}

	public void refreshTable() {
		final Display display = Display.getDefault();
		// syncExec makes a caller on another thread wait until the tree is refreshed and the
		// actions are re-evaluated.
		display.syncExec(new Runnable() {
			@Override
			public void run() {
				fTreeView.refresh();
				evaluateActions();
			}
		});

	}

	/*
	 * See the super's doc
	 */
	@Override
	public void setFocus() {
		// Nothing to do
	}

	@Override
	public void handleResume() {
		// Resuming turns periodic updating back on; the live service chosen in handleDebugContext
		// is not changed here.
		expressions.setAutoUpdate(true);
	}


	@Override
	public void handleUnsupportedContext() {
		// Updating stops and the model is cleared and detached before the redraw, so in NO_DEBUG
		// the value column is left empty.
		expressions.setAutoUpdate(false);
		expressions.reset();
		expressions.setLiveService(null);
		viewState = ViewState.NO_DEBUG;
		refreshTable();
		numberFormatMenu.setEnabled(false);
	}

	/*
	 * See the super's doc
	 */
	@Override
	public void handleDebugContext() {
		// The view starts as DEBUG with the number format menu disabled, and is raised to
		// DEBUG_LIVE only when the services tracker provides an IGDBLiveDataService.
		viewState = ViewState.DEBUG;
		expressions.setAutoUpdate(false);
		expressions.reset();
		numberFormatMenu.setEnabled(false);
		
		DsfServicesTracker tracker = getContextManager().getServicesTracker();
		IGDBLiveDataService liveService = tracker.getService(IGDBLiveDataService.class);
		if (liveService != null) {
			expressions.setLiveService(liveService);
			viewState = ViewState.DEBUG_LIVE;
			expressions.reevaluate();
			numberFormatMenu.setEnabled(true);
			// Auto-update starts only for a running target; a suspended one waits for
			// handleResume.
			if (!getContextManager().targetSuspended()) {
				expressions.setAutoUpdate(true);
			}
		} else {
			// With no live service the model keeps none, and the value column shows the
			// feature-not-available text.
			expressions.setLiveService(null);
		}
		refreshTable();
	}

	@Override
	public void handleSuspend() {
		super.handleSuspend();
	}

	/*
	 * See the super's doc
	 */
	@Override
	protected void refreshGUI() {
		// Redraws the tree only; unlike refreshTable, it neither re-evaluates the actions nor
		// switches threads.
		fTreeView.refresh();
	}

	/*
	 * See the super's doc
	 */
	@Override
	protected void updateData() {
		// Auto-update is switched off before a single explicit update is requested from the model.
		expressions.setAutoUpdate(false);
		expressions.update();

	}

	public ITreeSelection getSelection() {
		return (ITreeSelection) fTreeView.getSelection();
	}

	public TreeViewer getViewer() {
		return fTreeView;
	}

	public LiveExpressions getDataModel() {
		return expressions;
	}

	public ViewState getViewState() {
		return viewState;
	}

	@Override
	public void dispose() {
		// The model is released first, then the SWT resources held for this plug-in's bundle, then
		// the base view.
		expressions.dispose();
		SWTResourceManager.dispose(Activator.getDefault().getBundle());
		super.dispose();
	}

	@Override
	public void expressionUpdate(final Expression expr) {
		Display display = Display.getDefault();
		// asyncExec queues the label update without blocking the notifying thread.
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				// A null property array asks JFace to refresh every label of this one element.
				fTreeView.update(expr, null);
			}
		});
	}
	
}
