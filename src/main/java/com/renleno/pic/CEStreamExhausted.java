package com.renleno.pic;

import java.io.IOException;

/**
 * CE input stream exhausted.  There is no more data available.
 */
class CEStreamExhausted extends IOException
{
}
