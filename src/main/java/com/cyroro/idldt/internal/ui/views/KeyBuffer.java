/*
 * Keeps keyboard events in order in a Vector-backed list, with index access and removal. Each add
 * and remove writes the buffer's contents to the debug tracer through toString.
 */
package com.cyroro.idldt.internal.ui.views;

import com.cyroro.idldt.core.utils.Tracer;
import com.cyroro.jdml.ips.KeyboardEvent;

import java.util.AbstractList;
import java.util.Vector;

public class KeyBuffer
{
	private final AbstractList<KeyboardEvent> m_keyBuffer;

	public KeyBuffer(int initialSize)
	{
		m_keyBuffer = new Vector<KeyboardEvent>(initialSize);
	}

	public void add( final KeyboardEvent e )
	{
		m_keyBuffer.add(e);
		Tracer.trace(Tracer.IS_DEBUGGING, "add: " + this);
	}

	public boolean isEmpty()
	{
		return m_keyBuffer.isEmpty();
	}

	public void remove(int i)
	{
		m_keyBuffer.remove(i);
		Tracer.trace(Tracer.IS_DEBUGGING, "rem: " + this);
	}

	public KeyboardEvent get(int i)
	{
		return m_keyBuffer.get(i);
	}

	public int size()
	{
		return m_keyBuffer.size();
	}

	public String toString()
	{
		String s = "[KeyBuffer: ";
		final int size = size();
		if (size != 0)
		{
			for( int i=0; i<size; ++i )
			{
				final KeyboardEvent e = get(i);
				final char c=e.getCharacter();

				// Printable ASCII characters from 32 to 127 are shown as themselves; anything else
				// is shown in hex. For example, 'a' followed by a tab gives "[KeyBuffer: a 0x9 ]".
				if (c > 31 && c < 128)
				{
					s += c;
				}
				else
				{
					s += "0x" + Integer.toHexString(c);
				}
				s += " ";
			}
			s += "]";
		}
		else
		{
			s += "empty]" ;
		}
		return s;
	}
}
