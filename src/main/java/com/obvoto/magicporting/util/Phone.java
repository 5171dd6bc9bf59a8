/*
 * Checks a 15-character string that parses as a long with the Luhn rule: from the right, every
 * second digit is doubled, digit sums are added, and the total must divide by 10.
 */
package com.obvoto.magicporting.util;

public class Phone {
	
	public static boolean validateImie(String imei){
		boolean valid = false;
		if (imei.length()==15){		
			int d;
			long n;
			try {
				n = Long.parseLong(imei);
			} catch(Exception e){
				return valid;
			}
			int total = 0;
			for (int i=15; i >= 1; i--){
				d = (int)(n%10);
				if (i % 2 == 0){
					d *= 2;
				}
				total += sumDig(d);
				n /= 10;
			}
			if (total%10 == 0){
				valid = true;
			}
		}
		return valid;
	}
	
	private static int sumDig(int n) {
		int a = 0;
		while (n > 0) {
			a = a + n % 10;
			n = n / 10;
		}
		return a;
	}
}
