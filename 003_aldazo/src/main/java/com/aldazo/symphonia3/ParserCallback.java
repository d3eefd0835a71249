package com.aldazo.symphonia3;

public interface ParserCallback 
{
	/**
	* @param pElement element that was just parsed
	* @return value dictating how parsing proceeds
	*/
	int parserCallback(MessageElement pElement);
}
