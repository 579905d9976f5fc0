package com.cyroro.idldt.hierarchy;

import com.cyroro.idldt.core.dom.IIDLCUMember;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;

/**
 * Holds information about a member
 */
public class Member implements Comparable<Member>
{
    /**
     * The member this entry describes.
     */
    private IIDLCUMember _cuMember; // an arbitrary Member of this class structure
    private boolean _inherited; // true iff the member is -not- from the primary selected class
    protected IIDLCompilationUnit _icu; // if this is not a 'base' class member, this is the
                                        // compilation unit
    protected boolean _separate; // true iff the member is separately compiled

    public Member(IIDLCUMember cuMember, boolean inherited, IIDLCompilationUnit icu, boolean separate)
    {
        this._cuMember = cuMember;
        this._inherited = inherited;
        this._icu = icu;
        this._separate = separate;
    }

    public Member(IIDLCUMember cuMember)
    {
        // A base-class member is not inherited, has no compilation unit and is not separate.
        this(cuMember, false, null, false);
    }
    
    public Member(IIDLCUMember cuMember, boolean inherited, IIDLCompilationUnit icu)
    {
        this(cuMember, inherited, icu, false);
    }

    public IIDLCUMember getCUMember()
    {
        return _cuMember;
    }

    public boolean isInherited()
    {
        return _inherited;
    }

    public IIDLCompilationUnit getCompilationUnit()
    {
        return _icu;
    }
    
    public boolean isSeparate()
    {
        return _separate;
    }
    
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // _separate takes no part in hashCode or equals, so members differing only in that flag
        // are equal. 1231 and 1237 are the values Boolean.hashCode uses.
        result = prime * result + ((_cuMember == null) ? 0 : _cuMember.hashCode());
        result = prime * result + (_inherited ? 1231 : 1237);
        result = prime * result + ((_icu == null) ? 0 : _icu.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Member other = (Member)obj;
        if (_cuMember == null)
        {
            if (other._cuMember != null)
                return false;
        }
        else if (!_cuMember.equals(other._cuMember))
            return false;
        if (_inherited != other._inherited)
            return false;
        if (_icu == null)
        {
            if (other._icu != null)
                return false;
        }
        else if (!_icu.equals(other._icu))
            return false;
        return true;
    }

    // TODO: sort in a typical IDL manner (inherited variables first, then routines, etc)
    public int compareTo(Member o)
    {
        // Orders by name ignoring case. Distinct members with the same name compare as 0 even
        // though equals is false, so a sorted set would keep only one of them.
        return _cuMember.getElementName().compareToIgnoreCase(o._cuMember.getElementName());
    }

}
