/*
 * Parses one script line into public fields. Character 6 picks the command type, and the text from
 * index 8 is split on commas by the shared AppMidlet.tokens tokenizer. Each type then reads its
 * own arguments in a fixed order, the first argument always being a time offset added to the
 * caller's start time. After that, empty text fields become null, and a key argument is run
 * against the shared KeyValueStore.entries vector, which either stores a name/value pair or
 * replaces the key with a stored value. Fields a type does not read keep whatever an earlier parse
 * call left in them.
 */
package unnamed;

public final class ScriptCommand 
{ 
	public char	type; 
	public int startTime; 
	public int value; 
	public String text; 
	public String altText; 
	public int extra; 
	public String label;
	public String key; 
	public int color; 
	public int shade; 
	public String extraText;
	public int duration; 
	public int index; 

	public final void parse(String scriptCmd, int startTimePrefix)
	{
    		{
    			type = scriptCmd.charAt(6);
    			AppMidlet.tokens.setSource(scriptCmd, 8 ,",");
    			// The first token is an offset, so a prefix of 100 and a first token "20" give
    			// startTime 120.
    			startTime = startTimePrefix + Integer.parseInt(AppMidlet.tokens.nextToken());
    		}
			if(type == '0')
			{
				value = Integer.parseInt(AppMidlet.tokens.nextToken());
				text = AppMidlet.tokens.nextToken();
				altText = AppMidlet.tokens.nextToken();
				label = AppMidlet.tokens.nextToken();
				key = AppMidlet.tokens.nextToken();
				duration = Integer.parseInt(AppMidlet.tokens.nextToken());
			}
			else if(type == '1')
			{
				value = Integer.parseInt(AppMidlet.tokens.nextToken());
				duration = Integer.parseInt(AppMidlet.tokens.nextToken());
				label = AppMidlet.tokens.nextToken();

			}
			else if(type == '2')
			{
				value = Integer.parseInt(AppMidlet.tokens.nextToken());
				key = AppMidlet.tokens.nextToken();
				text = AppMidlet.tokens.nextToken();
				altText = AppMidlet.tokens.nextToken();
				label = AppMidlet.tokens.nextToken();
				duration = Integer.parseInt(AppMidlet.tokens.nextToken());
			}
			else if (type == '3')
			{
				value = Integer.parseInt(AppMidlet.tokens.nextToken());
				duration = Integer.parseInt(AppMidlet.tokens.nextToken());
				key = AppMidlet.tokens.nextToken();
				label = AppMidlet.tokens.nextToken();
			}
			else if (type == '4')
			{
				value = Integer.parseInt(AppMidlet.tokens.nextToken());
			}
			else if (type == '5')
			{
				value = Integer.parseInt(AppMidlet.tokens.nextToken());
			}
			else if(type == '6')
			{
				value = Integer.parseInt(AppMidlet.tokens.nextToken());
			}
			else if(type == '7')
			{
				label = AppMidlet.tokens.nextToken();
				index = Integer.parseInt(AppMidlet.tokens.nextToken());
			}
			else if(type == '8')
			{
				// Types 8 and e take everything after the first comma as one label, so commas
				// inside the label are kept rather than split.
				label = scriptCmd.substring(scriptCmd.indexOf(",") + 1);
			}
			else if (type == 'e')
			{
				label = scriptCmd.substring(scriptCmd.indexOf(",") + 1);
			}
			else if (type == 'a')
			{
				key = AppMidlet.tokens.nextToken();
				extra = Integer.parseInt(AppMidlet.tokens.nextToken());
				value = Integer.parseInt(AppMidlet.tokens.nextToken());
			}//end change  
			else if (type == 'b')
			{
				key = AppMidlet.tokens.nextToken();
				color = parseColor(AppMidlet.tokens.nextToken());
				shade = parseShade(AppMidlet.tokens.nextToken());
				value = Integer.parseInt(AppMidlet.tokens.nextToken()); 
			}//end change  
			else if (type == 'c')
			{
				// no arguments to read
			}
			else if (type == 's')
			{
				label = AppMidlet.tokens.nextToken();
				color = parseColor(AppMidlet.tokens.nextToken());
				shade = parseShade(AppMidlet.tokens.nextToken());
			}
			else if(type == 'z')
			{
				value = Integer.parseInt(AppMidlet.tokens.nextToken());
				label = AppMidlet.tokens.nextToken(); 
				// An empty or missing label falls back to a fixed default label.
				if(label == null || "".equals(label)) label = "正常";
			}
			else if(type == 'x')
			{
				value = Integer.parseInt(AppMidlet.tokens.nextToken());
				color = parseColor(AppMidlet.tokens.nextToken());
				shade = parseShade(AppMidlet.tokens.nextToken());
				index = Integer.parseInt(AppMidlet.tokens.nextToken());
				extraText = AppMidlet.tokens.nextToken();
			}
			else if(type == 'r')
			{
				String strTmp;
				// An empty first argument gives value -1 instead of a NumberFormatException.
				if((strTmp = AppMidlet.tokens.nextToken()) == null || "".equals(strTmp))
					value = -1;
				else
					value = Integer.parseInt(strTmp);

				index = Integer.parseInt(AppMidlet.tokens.nextToken()); 
			}
			else if(type == 'y')
			{
				value = Integer.parseInt(AppMidlet.tokens.nextToken());
				String text3 =  AppMidlet.tokens.nextToken();

				// "m" stores the text as alternative text
				if(AppMidlet.tokens.nextToken().equals("m"))
					altText = text3;
				else
					text = text3;
				// Whichever of text or altText is not chosen keeps its previous value.
				duration = Integer.parseInt(AppMidlet.tokens.nextToken());
			}
			else if(type == 'q')
			{
				color = Integer.parseInt(AppMidlet.tokens.nextToken());
			}
			else if(type == 'h')
			{
				value = Integer.parseInt(AppMidlet.tokens.nextToken());
				label = AppMidlet.tokens.nextToken();
			}

    		// Empty strings are turned into null so later code only needs a null check.
    		if("".equals(text))
    			text = null;
			if("".equals(altText))
				altText = null;

    		if(key != null)
			{ 
				// "name\u0015value" stores a value, a bare name looks it up
				int idxPos;
				// entries is a flat vector of alternating name and value, so names sit at even
				// indexes with each value directly after its name.
				if((idxPos = key.indexOf((char)0x15)) > -1)
				{
					// At 40 elements (20 pairs) the oldest pair at the front is dropped first;
					// removing index 1 before index 0 keeps both indexes valid.
					if(KeyValueStore.entries.size() >= 20 * 2)
					{
						KeyValueStore.entries.removeElementAt(1);
						KeyValueStore.entries.removeElementAt(0);
					}//end if limit
					boolean	   replaced = false;
					for(int i = 0; i < KeyValueStore.entries.size(); i+= 2)
						if(KeyValueStore.entries.elementAt(i).equals(key.substring(0, idxPos)))
						{
							KeyValueStore.entries.setElementAt(
								key = key.substring(idxPos + 1),
								(i) + 1);
							replaced = true;
							break; 
						}//end if matches name to replace

					if(!replaced)
					{	
						KeyValueStore.entries.addElement(key.substring(0, idxPos));
						KeyValueStore.entries.addElement(
							key = key.substring(idxPos + 1)); 
							
					}//end if not replaced

					return;
				}//end if contains char			

				String text;
				int i; 

				// Lookup scans pairs from the newest end. On a hit, key becomes the stored value
				// and the pair moves to the end, so recently used pairs are the last to be
				// evicted.
				for(i = KeyValueStore.entries.size() - 2 ; i >=  0; i -= 2) 

					if(key.equals(KeyValueStore.entries.elementAt(i))) 
					{
						text = (String)KeyValueStore.entries.elementAt(i);
						key = (String)KeyValueStore.entries.elementAt(i + 1);
						KeyValueStore.entries.removeElementAt(i);
						// Removing index i twice drops the name and then the value that shifted
						// into its place.
						KeyValueStore.entries.removeElementAt( i);
						KeyValueStore.entries.addElement(text);
						KeyValueStore.entries.addElement(key);
						break;
					}//end if matches key
				// i drops below 0 only when no name matched, so an unknown name leaves key null.
				if(i < 0)
				{
					key = null;
				}//end if matches key
				return;
			}//end if key null
	}//end parse

	/**
	 * Returns 33 for a null or empty token, otherwise the parsed integer; parseShade does the same
	 * with 39.
	 */
	private static int parseColor(String tmpNum)
	{
		int returnVal;
		if(tmpNum == null || "".equals(tmpNum))
			returnVal = 33;
		else
			returnVal = Integer.parseInt(tmpNum);
		return returnVal;
	}

	private static int parseShade(String tmpNum)
	{
		int returnVal;
		if(tmpNum == null || "".equals(tmpNum))
			returnVal = 39;
		else
			returnVal = Integer.parseInt(tmpNum);
		return returnVal;
	}
	
}//end ScriptCommand
