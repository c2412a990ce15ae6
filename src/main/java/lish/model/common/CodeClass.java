/*
 * One entry of a catalogue of code classes: a category, an id, a display name and the page that
 * shows the codes. The class-based constructor takes the id from the simple class name and the
 * name from Resources, while the other takes both as given. The page is assigned only through the
 * constructors and read through getPage.
 */
package lish.model.common;

import org.minimalj.frontend.page.Page;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Width;
import org.minimalj.util.resources.Resources;

public class CodeClass {
	public static final CodeClass $ = Keys.of(CodeClass.class);

	public static enum CodeCategory {
		article,
		person,
		sale,
		finance,
		extern,
		common
	}

	public String id;
	@Width(250)
	public CodeCategory codeCategory;
	@Width(500)
	public String name;

	public CodeClass() {
	}

	public CodeClass(CodeCategory codeCategory, Class<? extends org.minimalj.model.Code> clazz, Page page) {
		this.codeCategory = codeCategory;
		this.id = clazz.getSimpleName();
		this.name = Resources.getString(clazz);
		this.page = page;
	}

	public CodeClass(CodeCategory codeCategory, String id, String name, Page page) {
		this.codeCategory = codeCategory;
		this.id = id;
		this.name = name;
		this.page = page;
	}

	private Page page;

	public Page getPage() {
		return page;
	}
}
