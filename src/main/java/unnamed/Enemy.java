package unnamed;

public class Enemy 
{
	public boolean alive;
	public byte state;
	public int counter;
	//current position
	public int x;
	public int y;
	public int speed;
	//directon of x, y: 1 or -1
	private int xdir;
	private int ydir;
	
	public int bounces;
	
	public int turns;
	
	private Game gmg;
	
	//constructor with the level which the enemy has to be created
	public Enemy(Game g)
	{
		//initialized to the game reference of the level where the enemy has to be created
		this.gmg = g;
		
		//init position to a starting point
		x = 1;
		y = 127;
		
		//init  directions
		xdir = -1;
		ydir = -1;
		
		turns = 0;
			
		bounces = 0;
	}
	
	//set's the direction of the enemy.
	public void setDirection(int x, int y)
	{
		this.xdir = x;
		this.ydir = y;
		state = 1;
		counter = 0;
		alive = false;	
	}
	
	//method to move enemy
	public void move()
	{
		int xnew;
		int ynew;
		int maxx, maxy;
		
		xnew = x + xdir;
		ynew = y + ydir;
		
		//detrmine max positions 
		maxx = 62;
		maxy = 134;
		
		if(xnew < 0)
		{
			this.x = 0;
			this.xdir = this.xdir * -1;
		}
		else if(xnew > maxx)
		{
			this.x = maxx;
			this.xdir = this.xdir * -1;
		}
		else
		{
			this.x = xnew;
		}
		
		if(ynew < 0)
		{
			this.y = 0;
			ydir = ydir * -1;
		}
		else if(ynew > (maxy))
		{
			this.y = maxy;
			this.ydir = this.ydir * -1;
		}
		else
		{
			this.y = ynew;
		}
		
	}
	
	//method to change the enemy direction based on the collision detected.
	public void handleCollision(int collision)
	{
		try
		{
			int hpluscollision = -1;
			int vpluscollision = -1;
			//handle collision here
			if(collision == 1)
			{
				/*
					Player has create a path which holds enemy which needs to be freed.
					First find the player path and check if it has collided with enemy 
				*/
				
				//holds the higest coordinate of horizontal line
				short highest;
				//holds the lowest coordinate of horizontal line
				short lowest;
				
				for(int i  = 0; i < gmg.pathLength - 1; i++)
				{
					//check if it is a horizontal line by checking if any one of x coordinates are equal
					if(gmg.path[i][0] == gmg.path[i + 1][0])
					{
						//horizontal line here
						if(x == gmg.path[i][0])
						{
							//decide on the higest and lowest coordinate of the line first
							highest = gmg.path[i][1] > gmg.path[i+1][1] ? gmg.path[i][1] :  gmg.path[i+1][1];
							lowest = gmg.path[i][1] < gmg.path[i+1][1] ? gmg.path[i][1] :  gmg.path[i+1][1];
							//collision on top or bottom
							if(y == lowest || y == highest)
							{
								vpluscollision = y + ydir;
								hpluscollision = x;
								//check for wall collision
								int byteIndex = hpluscollision >> 3;
								int bitIndex = hpluscollision % 8;
								if((vpluscollision > 0) && (vpluscollision < 134))
								{
									if(Game.isBitSet(gmg.grid,vpluscollision,byteIndex,bitIndex))
									{
										ydir = ydir * -1;
									}
								}
								else
								{
									ydir = ydir * -1;
								}
								vpluscollision = y;
								hpluscollision = x + xdir;
								byteIndex = hpluscollision >> 3;
								bitIndex = hpluscollision % 8;
								if((hpluscollision > 0) && (hpluscollision < 62))
								{
						
									if(Game.isBitSet(gmg.grid,vpluscollision,byteIndex,bitIndex))
									{
										xdir = xdir * -1;
									}
								}
								else
								{
									xdir = xdir * -1;
								}
								break;
							}
							//the player collided on the horizontal axis
							else if(y > lowest && y < highest)
							{
								xdir = xdir * -1;
								break;
							}
						}//end of if horizontal
					}
					//vertical line
					else if(gmg.path[i][1] == gmg.path[i + 1][1])
					{
						//vertical lines held by Enemy
						if(y == gmg.path[i][1])
						{
							highest = gmg.path[i][0] > gmg.path[i+1][0] ? gmg.path[i][0] :  gmg.path[i+1][0];
							lowest = gmg.path[i][0] < gmg.path[i+1][0] ? gmg.path[i][0] :  gmg.path[i+1][0];
							//collision on left or right end
							if(x == lowest || x == highest)
							{
								vpluscollision = y + ydir;
								hpluscollision = x;
								//check for wall collision
								int byteIndex = hpluscollision >> 3;
								int bitIndex = hpluscollision % 8;
								if((vpluscollision > 0) && (vpluscollision < 134))
								{
									if(Game.isBitSet(gmg.grid,vpluscollision,byteIndex,bitIndex))
									{
										ydir = ydir * -1;
									}
								}
								else
								{
									ydir = ydir * -1;
								}
								vpluscollision = y;
								hpluscollision = x + xdir;
								byteIndex = hpluscollision >> 3;
								bitIndex = hpluscollision % 8;
								if((hpluscollision > 0) && (hpluscollision < 62))
								{
							
									if(Game.isBitSet(gmg.grid,vpluscollision,byteIndex,bitIndex))
									{
										xdir = xdir * -1;
									}
								}
								else
								{
									xdir = xdir * -1;
								}
								break;
							}
							else if(x > lowest && x < highest)
							{
								ydir = ydir * -1;
								break;
							}
						}
					}
				}
				
				
			}
			else if(collision == 2)
			{
				//player collided with enemy line
				xdir = xdir * -1;
				ydir = ydir * -1;
			}
		}
		catch(Exception e)
		{
			System.out.println("Exception in setting enemy direction - " + e);
		}
		
		return;
	}
	
	//method to release all the resources held by the class
	public void releaseLevel()
	{
		gmg = null;
	}
}
