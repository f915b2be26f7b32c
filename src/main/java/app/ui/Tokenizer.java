/*
 * Splits text into pieces at delimiters found by the shared matcher, keeping a cursor that each
 * nextToken call advances.
 */
package app.ui;

class Tokenizer {
	protected String text;
	protected int pos=0;
	protected String token;

	static DelimiterMatcher matcher=new DelimiterMatcher();
	
	public Tokenizer(String text){		
		this.text=text;
	}
	
	public String getText(){
		return text;
	}
	
	public String getToken(){
		return token;
	}
	
	/**
	 * Returns the text from pos up to the next delimiter and leaves that delimiter in token. A
	 * whole word that matches as a delimiter instead sets token, moves pos to the word's end and
	 * returns null. Calling it with pos already at the end throws.
	 */
	public String nextToken(String... delimiter) throws Exception{
		int aux=pos;
		boolean inWord=false;
		token=null;
		while(aux<text.length()){
						
			if(Character.isLetter(text.charAt(aux))){
				inWord=true;
				aux++;
				continue;				
			}else if(inWord){
				inWord=false;
				String aux1=text.substring(pos,aux);								
				if(matcher.matches(aux1, delimiter))
					token=aux1;
				else
					token=null;
								
				if(token!=null){
					pos=aux;
					return null;
				}
			}				
			
			token=matcher.matchAt(text, aux, delimiter);
			if(token!=null){
				String aux1=text.substring(pos,aux);			
				// If matchAt reports "," at index 2 of "ab,cd", this returns "ab" and pos becomes
				// 3.
				pos=aux+token.length();
				return aux1;
			}else
				aux++;
		}
			
			
		if(pos<text.length()){
			String aux1=text.substring(pos);
			pos=text.length();			
			return aux1;
		}else
			throw new Exception();
	}
	
	public boolean hasMore(){
		return inRange(pos);
	}
	
	protected boolean inRange(int pos){
		if(pos<0)
			return false;
		if(pos>=text.length())
			return false;		
		return true;
	}

}
