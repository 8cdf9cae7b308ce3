package com.dalrovel.Touch;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks the fingers on the game view by pointer id. A down is accepted for an id that is not
 * already down, a move or up only for an id that is down; each accepted call returns the touch,
 * a refused one returns null.
 */
public class JTouchManager
{
	public static final int MAX_TOUCHES = 10;

	public static class JTouch
	{
		public final int   m_nID;
		public float       m_fX;
		public float       m_fY;

		JTouch(int _nID, float _fX, float _fY)
		{
			m_nID = _nID;
			m_fX = _fX;
			m_fY = _fY;
		}
	}

	private final Map<Integer, JTouch> m_kTouches = new HashMap<Integer, JTouch>();

	public synchronized JTouch OnDown(int _nID, float _fX, float _fY)
	{
		// A second down for an id that is already down is refused, so the first touch is kept.
		// With MAX_TOUCHES (10) fingers down, an eleventh is refused.
		if( m_kTouches.containsKey(_nID) || m_kTouches.size() >= MAX_TOUCHES )
			return null;
		JTouch kTouch = new JTouch(_nID, _fX, _fY);
		m_kTouches.put(_nID, kTouch);
		return kTouch;
	}

	public synchronized JTouch OnMove(int _nID, float _fX, float _fY)
	{
		JTouch kTouch = m_kTouches.get(_nID);
		if( kTouch == null )
			return null;
		kTouch.m_fX = _fX;
		kTouch.m_fY = _fY;
		return kTouch;
	}

	public synchronized JTouch OnUp(int _nID, float _fX, float _fY)
	{
		// The remove both checks and ends the touch, so a second up for the same id returns null.
		JTouch kTouch = m_kTouches.remove(_nID);
		if( kTouch == null )
			return null;
		kTouch.m_fX = _fX;
		kTouch.m_fY = _fY;
		return kTouch;
	}
}
