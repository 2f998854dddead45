package velnerel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** The script buffer's rules that pages, lists and replays rest on. */
public class MSTextFileTest {
	static MSTextFile text(String s) {
		MSTextFile t = new MSTextFile();
		t.create();
		t.setText(s, true);
		return t;
	}

	/** Keeping the last lines removes just the count asked, with their line feeds. */
	@Test
	public void removeLineDropsOnlyTheFirstLines() {
		MSTextFile t = text("a\nb\nc\nd\n");
		t.removeLine(2);
		assertEquals("c\nd\n", t.toString());
		assertEquals(4, t.nTotalChar);
	}

	/** Without quick search a scene under several headers is found at one of them. */
	@Test
	public void findSceneWithoutQuickSearchPicksAMatchingHeader() {
		MSTextFile t = text("<5>\na\n<6>\nb\n<5>\nc\n");
		t.bQuickSearch = false;
		int p = t.findScene(5);
		assertTrue(p == 0 || p == 12);
	}

	/** A stream that ends before the length asked keeps what it gave, converted. */
	@Test
	public void readKeepsWhatAShortStreamGave() {
		MSTextFile t = new MSTextFile();
		t.create();
		t.read(new ByteArrayInputStream("<1>;ab".getBytes()), 10, false, true);
		assertEquals("<1>\nab\n", t.toString());
	}
}
