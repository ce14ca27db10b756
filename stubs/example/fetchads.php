cntr=us;cid=501;text=Fresh+coffee+nearby
cntr=us;cid=502;text=Spring+sale+this+week;mtype=landing;mtitle=Spring+Sale;mmsg=Half+price+on+everything+this+week;mmtype=image%2Fpng;mmurl=http%3A%2F%2Fapps.adnetwork.example%2Fmedia%2Fsale.png;murl=http%3A%2F%2Fwww.example.com%2Fsale;mcall=5550100;msmsto=5550101;msmsmsg=SALE
