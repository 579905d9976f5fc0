/*
 * Holds a static table from toolbar item ids to an image file name and a label text, filled when
 * the shared instance is first built. get() creates that instance lazily. Its no-argument
 * constructor fills the map with ButtonInfo values built by the two-argument constructor, which
 * only stores its two fields. getImageName and getText read the shared map and return null for an
 * id with no entry.
 */
package com.cyroro.idldt.ui;

import java.util.HashMap;

/**
 * @see ToolBarImageMgr
 * Maps toolbar item ids to their image names and label texts; all
 * the items are hard-coded below.
 */
class ButtonInfo {
	/**
	 * Static, so every ButtonInfo sees the same table; it stays empty until get() first runs the
	 * no-argument constructor.
	 */
	protected static HashMap<String, ButtonInfo> m_map = new HashMap<String, ButtonInfo>();
	protected String m_imgName;
	protected String m_text;
	protected static ButtonInfo m_instance;

	protected ButtonInfo() {
		m_map.put("com.cyroro.idldt.ui.actions.Open", new ButtonInfo("open.png", Messages.ToolBar_Open));
		m_map.put("com.cyroro.idldt.ui.actions.NewUntitledProWizard", new ButtonInfo("new_pro.png",
				Messages.ToolBar_NewFile));
		m_map.put("com.cyroro.idldt.ui.actions.NewProjectWizard", new ButtonInfo("new_project.png",
				Messages.ToolBar_NewProject));

		m_map.put("save", new ButtonInfo("save.png", Messages.ToolBar_Save));
		m_map.put("print", new ButtonInfo("print.png", Messages.ToolBar_Print));

		m_map.put("stepinto", new ButtonInfo("step_into.png", Messages.ToolBar_In));
		m_map.put("stepover", new ButtonInfo("step_over.png", Messages.ToolBar_Over));
		m_map.put("stepreturn", new ButtonInfo("step_out.png", Messages.ToolBar_Out));

		m_map.put("com.cyroro.idldt.ui.actions.run.compile", new ButtonInfo("compile.png",
				Messages.CompileAction_MenuItem));
		m_map.put("com.cyroro.idldt.ui.actions.run.stop", new ButtonInfo("stop.png", Messages.ToolBar_Stop));

		m_map.put("com.cyroro.idldt.toolbar.RunPauseResume", new ButtonInfo("run.png", Messages.RunAction_ToolBarItem));
		// The pause and resume entries are keyed by ToolBarImageMgr's text constants and reuse
		// those same constants as their labels.
		m_map.put(ToolBarImageMgr.PAUSE_TXT, new ButtonInfo("pause.png", ToolBarImageMgr.PAUSE_TXT));
		m_map.put(ToolBarImageMgr.RESUME_TXT, new ButtonInfo("resume.png", ToolBarImageMgr.RESUME_TXT));

		m_map.put("reset", new ButtonInfo("reset.png", Messages.ToolBar_Reset));

		m_map.put("com.cyroro.idldt.ui.actions.undo", new ButtonInfo("undo.png", Messages.ToolBar_Undo));
		m_map.put("com.cyroro.idldt.ui.actions.redo", new ButtonInfo("redo.png", Messages.ToolBar_Redo));
		m_map.put("com.cyroro.idldt.ui.actions.cut", new ButtonInfo("cut.png", Messages.ToolBar_Cut));
		m_map.put("com.cyroro.idldt.ui.actions.copy", new ButtonInfo("copy.png", Messages.ToolBar_Copy));
		m_map.put("com.cyroro.idldt.ui.actions.paste", new ButtonInfo("paste.png", Messages.ToolBar_Paste));

		m_map.put("com.cyroro.idldt.ui.actions.search", new ButtonInfo("search.png", Messages.ToolBar_Search));

		m_map.put("forwardHistory", new ButtonInfo("forward.png", Messages.ToolBar_Forward));
		m_map.put("backardHistory", new ButtonInfo("back.png", Messages.ToolBar_Back));

	}

	/**
	 * The first call builds the instance and so fills the map; later calls return that same
	 * instance.
	 */
	static ButtonInfo get() {
		if (m_instance == null)
			m_instance = new ButtonInfo();
		return m_instance;
	}

	/**
	 * Builds one table value holding an image name and a label, without touching the map.
	 */
	ButtonInfo(String imageName, String txtString) {
		m_imgName = imageName;
		m_text = txtString;
	}

	/**
	 * @param id
	 *            the toolbar item id
	 * @return the image name for the id, or null if the id is unknown
	 */
	public String getImageName(String id) {
		// For an unknown id the map returns null, and the resulting NullPointerException is caught
		// so the method returns null.
		try {
			return m_map.get(id).m_imgName;
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Same lookup as getImageName, giving the label text or null for an unknown id.
	 */
	public String getText(String id) {
		try {
			return m_map.get(id).m_text;
		}
		catch (Exception e) {
			return null;
		}
	}
}
